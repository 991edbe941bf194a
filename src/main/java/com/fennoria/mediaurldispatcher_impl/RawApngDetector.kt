/*
 * A URL whose path ends in .apng (any case) is a apng file; it is its own address.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

internal object RawApngDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return url.lowercase().endsWith(".apng")
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        return if (isSupportedUrl(url)) ActualUrlWithErrorMessage(url) else null
    }
}
