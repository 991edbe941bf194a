/*
 * Lets a detector resolve a page URL into a playable URL and its MediaUrlType, given a Context and
 * a JsonLoader. MobyToDetector implements it.
 */
package com.fennoria.core.mediaurldispacher;

import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

import android.content.Context;

public interface MovieUrlExtractor {

    MovieUrlWithType getMovieUrl(String url, Context context, JsonLoader jsonLoader);
}
