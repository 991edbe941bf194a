/*
 * 画像URLっぽい ... 拡張子 ("jpg","jpeg","png","gif") で判定; the URL is its own image address.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

internal object RawImageDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        val urlLow = url.lowercase()
        // Only the end of the whole URL is tested, after lowercasing: a.PNG matches, but a.jpg?x=1
        // does not.
        return urlLow.endsWith(".jpg") || urlLow.endsWith(".jpeg") ||
                urlLow.endsWith(".png") || urlLow.endsWith(".gif")
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        // The same address serves both sizes, and no network access is made.
        return if (isSupportedUrl(url)) ActualUrlWithErrorMessage(url) else null
    }
}
