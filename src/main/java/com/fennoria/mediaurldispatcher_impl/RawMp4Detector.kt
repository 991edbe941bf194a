/*
 * A URL whose path ends in .mp4 (any case) is a mp4 file; it is its own address.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

internal object RawMp4Detector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return url.lowercase().endsWith(".mp4")
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        return if (isSupportedUrl(url)) ActualUrlWithErrorMessage(url) else null
    }
}
