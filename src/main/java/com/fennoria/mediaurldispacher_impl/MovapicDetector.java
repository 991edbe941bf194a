/*
 * Converts movapic.com/pic/ID page URLs into image.movapic.com JPEG URLs, with an s_ prefix on the
 * file name for the small version. No network access is involved.
 */
package com.fennoria.mediaurldispacher_impl;

import androidx.annotation.Nullable;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class MovapicDetector implements ImageDetector {
    private MovapicDetector() {
    }

    public static final MovapicDetector INSTANCE = new MovapicDetector();

    /**
     * "http://movapic.com/pic/xxx" 形式か
     *
     * @return movapic.com ?
     */
    @Override
    public boolean isSupportedUrl(@androidx.annotation.NonNull String url) {

        // The substring test runs before the regex. The regex has no capture group because it only
        // needs a yes or no.
        return StringsKt.contains((CharSequence) url, (CharSequence) "://movapic.com/", false) && new Regex("^https?://movapic.com/pic/[a-zA-Z0-9]+$").matches(url);

    }

    @Override
    @Nullable
    public String toActualUrl(@androidx.annotation.NonNull String originalUrl, boolean standardResolution) {
        // This pattern matches the same URLs as isSupportedUrl but captures the id, so a non-null
        // result doubles as the support check.
        final String id = StringUtil.INSTANCE.extractMatchString("^https?://movapic.com/pic/([a-zA-Z0-9]+)$", originalUrl, null);
        if (id != null) {
            MyLog.d("getActualMediaUrl: movapic");

            return "http://image.movapic.com/pic/" + (standardResolution ? "" : "s_") + id + ".jpeg";
        }
        return null;
    }

}
