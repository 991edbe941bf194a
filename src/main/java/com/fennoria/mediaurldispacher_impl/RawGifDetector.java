/*
 * Accepts any URL whose lowercased text ends in .gif and hands it back unchanged as the image
 * address for both sizes.
 */
package com.fennoria.mediaurldispacher_impl;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class RawGifDetector implements ImageDetector {

    private RawGifDetector() {
    }

    public static final RawGifDetector INSTANCE = new RawGifDetector();

    @Override
    public boolean isSupportedUrl(@NotNull String url) {
        // Lowercasing first lets .GIF match too, but a query string after the extension makes the
        // test fail.
        String urlLow = url.toLowerCase();
        return (StringsKt.endsWith(urlLow, ".gif", false));
    }

    @Override
    public String toActualUrl(@NotNull String url, boolean isLarge) {
        if (isSupportedUrl(url)) {
            return url;
        }
        return null;
    }

}
