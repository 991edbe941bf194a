/*
 * Accepts any URL ending in ".gif", ignoring case, and uses it unchanged as the image URL.
 */
package com.fennoria.mediaurldispacher;

import kotlin.text.StringsKt;

public final class RawGifDetector implements ImageDetector {

    public static final RawGifDetector INSTANCE = new RawGifDetector();

    @Override
    public boolean isSupportedUrl(String url) {
        // Lowercasing first lets ".GIF" and ".Gif" match as well.
        String lower = url.toLowerCase();
        return StringsKt.endsWith(lower, ".gif", false);
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        // "*.gif"
        if (isSupportedUrl(url)) {
            return url;
        }
        return null;
    }
}
