/*
 * Contract for detectors that can turn a page URL into a movie URL paired with its media type.
 */
package com.fennoria.mediaurldispacher;

import android.content.Context;

import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

public interface MovieUrlExtractor {
    MovieUrlWithType getMovieUrl(String url, Context context, JsonLoader jsonLoader);
}
