/*
 * twitpic.com is gone: the detector claims no URL and resolves nothing.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import android.content.Context

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType

internal object TwitPicDetector : ImageDetector, MovieUrlExtractor {
    override fun isSupportedUrl(url: String): Boolean {
        // TODO 未実装
        return false
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        // TODO 未実装
        return null
    }

    override suspend fun getMovieUrl(url: String, context: Context, loader: JsonLoader): MovieUrlWithType? {
        // TODO 未実装
        return null
    }
}
