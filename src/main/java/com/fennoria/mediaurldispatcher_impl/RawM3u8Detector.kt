/*
 * A URL whose path ends in .m3u8 (any case) is a m3u8 file; it is its own address.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

internal object RawM3u8Detector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return url.lowercase().endsWith(".m3u8")
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        return if (isSupportedUrl(url)) ActualUrlWithErrorMessage(url) else null
    }
}
