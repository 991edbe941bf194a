/*
 * Contract for detectors that suspend while resolving a link to a movie URL and type.
 */
package com.fennoria.mediaurldispatcher_impl

import android.content.Context

import com.fennoria.mediaurldispatcher_api.MovieUrlWithType

interface MovieUrlExtractor {
    suspend fun getMovieUrl(url: String, context: Context, loader: JsonLoader): MovieUrlWithType?
}
