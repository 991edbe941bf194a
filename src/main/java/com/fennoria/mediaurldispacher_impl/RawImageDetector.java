/*
 * Treats URLs ending in a common image extension as direct image links and returns them unchanged
 * for both large and small requests. The class has no state and is used through INSTANCE.
 */
package com.fennoria.mediaurldispacher_impl;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

// 画像URLっぽい ... 拡張子 ("jpg","jpeg","png","gif") で判定
public final class RawImageDetector implements ImageDetector {

    private RawImageDetector() {
    }

    public static final RawImageDetector INSTANCE = new RawImageDetector();

    @Override
    public boolean isSupportedUrl(@NotNull String url) {
        String urlLow = url.toLowerCase();
        // The suffix test runs on the lowercased text, so case does not matter. Anything after the
        // extension, such as a query or :large, makes it fail.
        return ((StringsKt.endsWith(urlLow, ".jpg", false) ||
                StringsKt.endsWith(urlLow, ".jpeg", false) ||
                StringsKt.endsWith(urlLow, ".png", false) ||
                StringsKt.endsWith(urlLow, ".gif", false)));
    }

    @Override
    public String toActualUrl(@NotNull String url, boolean isLarge) {
        if (isSupportedUrl(url)) {
            return url;
        }
        return null;
    }

}
