/*
 * Provides a TwitPic entry that implements both the image and the movie interfaces. It reports no
 * URL as supported and returns null from both conversion methods, so it never yields an address.
 */
package com.fennoria.mediaurldispacher_impl;

import android.content.Context;

import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// TwitPic
public final class TwitPicDetector implements ImageDetector, MovieUrlExtractor {

    private TwitPicDetector() {
    }

    public static final TwitPicDetector INSTANCE = new TwitPicDetector();

    @Override
    public boolean isSupportedUrl(@NotNull String url) {
        // TODO 未実装
        return false;
    }

    @Override
    public String toActualUrl(@NotNull String url, boolean isLarge) {
        // TODO 未実装
        return null;
    }

    /**
     * The context and loader arguments are not used.
     */
    @Nullable
    @Override
    public MovieUrlWithType getMovieUrl(@NotNull String url, @NotNull Context context, @NotNull JsonLoader jsonLoader) {
        // TODO 未実装
        return null;
    }
}
