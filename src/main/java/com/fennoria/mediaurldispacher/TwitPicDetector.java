/*
 * Implements both the image and the movie contracts, but isSupportedUrl always returns false, and
 * toActualUrl and getMovieUrl always return null.
 */
package com.fennoria.mediaurldispacher;

import android.content.Context;

import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

public final class TwitPicDetector implements ImageDetector, MovieUrlExtractor {

    public static final TwitPicDetector INSTANCE = new TwitPicDetector();

    @Override
    public boolean isSupportedUrl(String url) {
        return false;
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        return null;
    }

    @Override
    public MovieUrlWithType getMovieUrl(String url, Context context, JsonLoader jsonLoader) {
        return null;
    }
}
