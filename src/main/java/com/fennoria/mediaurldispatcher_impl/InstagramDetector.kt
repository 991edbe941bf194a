/*
 * Takes both the image and movie detector roles but matches nothing: isSupportedUrl is always
 * false and both resolvers always return null.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import android.content.Context

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType

internal object InstagramDetector : ImageDetector, MovieUrlExtractor {

    override suspend fun getMovieUrl(
        url: String,
        context: Context,
        loader: JsonLoader
    ): MovieUrlWithType? {
        return null
    }

    /**
     * Because this is always false, the dispatcher loops move past this entry.
     */
    override fun isSupportedUrl(url: String): Boolean {
        return false
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        return null
    }
}
