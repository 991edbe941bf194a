/*
 * A URL whose path ends in .gif (any case) is a gif file; it is its own address.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

internal object RawGifDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return url.lowercase().endsWith(".gif")
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        return if (isSupportedUrl(url)) ActualUrlWithErrorMessage(url) else null
    }
}
