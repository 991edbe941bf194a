/*
 * Twitter's old GIF pages (as TkUtil.isTwitterGifImageUrl tells them); the MP4 is read from the
 * page by MediaUrlAsyncChecker, so there is no image address to resolve.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.TkUtil

internal object TwitterGifImageDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return TkUtil.isTwitterGifImageUrl(url)
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        // TODO 未実装
        throw NotImplementedError("An operation is not implemented: 未実装")
    }
}
