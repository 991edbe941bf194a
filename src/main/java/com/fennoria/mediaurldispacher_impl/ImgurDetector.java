/*
 * Rewrites imgur.com/r/aww/ID page URLs into i.imgur.com JPEG URLs, choosing the file suffix from
 * the resolution flag. There is no network access, and URLs on any other imgur path are not
 * recognized.
 */
package com.fennoria.mediaurldispacher_impl;

import androidx.annotation.Nullable;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class ImgurDetector implements ImageDetector {
    private ImgurDetector() {
    }

    public static final ImgurDetector INSTANCE = new ImgurDetector();

    /**
     * "http://imgur.com/r/aww/NyHZB" 形式か
     *
     * @return imgur.com ?
     */
    @Override
    public boolean isSupportedUrl(@androidx.annotation.NonNull String url) {
        // Only the r/aww path is accepted, and the id must end the string, so an extension or
        // query after it fails.
        return StringsKt.contains((CharSequence) url, (CharSequence) "://imgur.com/", false) && new Regex("^https?://imgur\\.com/r/aww/([a-zA-Z0-9]+)$").matches(url);

    }

    /**
     * imgur.com の ID 指定URLを i.imgur.com の URL に変更
     *
     * @param originalUrl imgur.com
     * @return i.imgur.com
     */
    @Override
    @Nullable
    public String toActualUrl(@androidx.annotation.NonNull String originalUrl, boolean standardResolution) {
        // Reusing the isSupportedUrl pattern with a capture group makes a non-null id the support
        // check itself.
        final String id = StringUtil.INSTANCE.extractMatchString("^https?://imgur\\.com/r/aww/([a-zA-Z0-9]+)$", originalUrl,
                null);
        if (id != null) {
            MyLog.d("getActualMediaUrl: imgur.com");

            return "http://i.imgur.com/" + id + (standardResolution ? "h.jpg" : "b.jpg");
        }
        return null;
    }

}
