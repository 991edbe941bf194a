/*
 * Recognizes miil.me/p/ID page URLs and derives an image URL by appending an extension, adding a
 * size query for the reduced version. No network access is involved.
 */
package com.fennoria.mediaurldispacher_impl;

import androidx.annotation.Nullable;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class MiilMeDetector implements ImageDetector {
    private MiilMeDetector() {
    }
    
    public static final MiilMeDetector INSTANCE = new MiilMeDetector();

    /**
     * "http://miil.me/p/xxx" 形式か
     *
     * @return miil.me ?
     */
    @Override
    public boolean isSupportedUrl(@androidx.annotation.NonNull String url) {
        // The character class is assembled by concatenation into [a-zA-Z0-9]+, and the id must end
        // the URL.
        return StringsKt.contains((CharSequence) url, (CharSequence) "://miil.me/", false) && new Regex("^https?://miil\\.me/p/[" + "a-zA-Z0-9" + "]+$").matches(url);

    }

    /**
     * 画像URLを取得
     *
     * @param originalUrl miil.me の画像URL
     * @return 実際の画像URL
     */
    @Override
    @Nullable
    public String toActualUrl(@androidx.annotation.NonNull String originalUrl, boolean standardResolution) {
        // The check is needed because the result is built from the whole original URL, not from an
        // extracted id.
        if (isSupportedUrl(originalUrl)) {
            // ここではurlを単純に画像に変換する
            if (standardResolution) {
                return originalUrl + ".jpg";
            }
            return originalUrl + ".jpg?size=300";
        }
        return null;
    }
}
