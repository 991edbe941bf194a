/*
 * Turns gyazo.com page URLs of the form host/id into direct i.gyazo.com PNG URLs by string
 * rewriting, without network access. Only lowercase letters and digits are accepted as the id.
 */
package com.fennoria.mediaurldispacher_impl;

import androidx.annotation.Nullable;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class GyazoDetecor implements ImageDetector {
    private GyazoDetecor() {
    }

    public static final GyazoDetecor INSTANCE = new GyazoDetecor();

    /**
     * xxx (ID)形式に対応
     *
     * @return gyazo.com ?
     */
    @Override
    public boolean isSupportedUrl(@androidx.annotation.NonNull String url) {
        // An id with uppercase letters, or any trailing path or query, fails the full-string
        // match.
        return StringsKt.contains((CharSequence) url, (CharSequence) "://gyazo.com/", false) && new Regex("^https?://gyazo.com/([0-9a-z]+)$").matches(url);

    }

    /**
     * Gyazo の ID 指定URLを i.gyazo の URL に変更
     *
     * @param originalUrl gyazo.com
     * @return Gyazo 画像URL
     */
    @Override
    @Nullable
    public String toActualUrl(@androidx.annotation.NonNull String originalUrl, boolean standardResolution) {
        // The extraction pattern is the same as in isSupportedUrl, so a non-null id also proves
        // the URL is supported and no separate check is needed.
        final String id = StringUtil.INSTANCE.extractMatchString("^https?://gyazo.com/([0-9a-z]+)$", originalUrl, null);
        if (id != null) {
            MyLog.d("getActualMediaUrl: gyazo.com");

            return "https://i.gyazo.com/" + id + ".png";
        }
        return null;
    }

}
