/*
 * The contract for detectors that can resolve a page URL into a movie URL and type; a null result
 * means no movie URL was obtained.
 */
package com.fennoria.mediaurldispacher_impl;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

public interface MovieUrlExtractor {
    @Nullable
    MovieUrlWithType getMovieUrl(@NonNull String pageUrl, @NonNull Context context, @NonNull JsonLoader jsonLoader);
}
