/*
 * Treats URLs ending in .jpg, .jpeg, .png or .gif, ignoring case, as direct images and returns
 * them unchanged for both sizes.
 */
package com.fennoria.mediaurldispacher;

import kotlin.text.StringsKt;

public final class RawImageDetector implements ImageDetector {

    public static final RawImageDetector INSTANCE = new RawImageDetector();

    @Override
    public boolean isSupportedUrl(String url) {
        String lower = url.toLowerCase();
        // The ".gif" case overlaps with RawGifDetector, so both detectors accept the same GIF
        // URLs.
        return StringsKt.endsWith(lower, ".jpg", false)
                || StringsKt.endsWith(lower, ".jpeg", false)
                || StringsKt.endsWith(lower, ".png", false)
                || StringsKt.endsWith(lower, ".gif", false);
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        // "*.jpg, *.jpeg, *.png, *.gif"
        if (isSupportedUrl(url)) {
            return url;
        }
        return null;
    }
}
