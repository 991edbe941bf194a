/*
 * Converts yfrog photo links into sized image URLs by appending a size suffix: :medium for large
 * requests and :iphone otherwise. No network access is needed. The class has no state and is used
 * through INSTANCE.
 */
package com.fennoria.mediaurldispacher_impl;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

// Yfrog
//  http://yfrog.com/hkik98sj => 下記で約束を満たすサイズの画像が取得できる
//  http://yfrog.com/hkik98sj:medium  (in tweet)
//  http://yfrog.com/hkik98sj:iphone  (iphone用)

public final class YfrogDetector implements ImageDetector {

    private YfrogDetector() {
    }

    public static final YfrogDetector INSTANCE = new YfrogDetector();

    @Override
    public boolean isSupportedUrl(@NotNull String url) {
        // Only lowercase letters and digits are allowed in the ID, and the regex must match the
        // whole URL, so uppercase IDs and trailing paths are rejected.
        String pattern = "^https?://yfrog.com/([0-9a-z]+)$";
        boolean contains = StringsKt.contains(url, "://yfrog.com/", false);
        if (contains) {
            return new Regex(pattern).matches(url);
        }
        return false;
    }

    @Override
    public String toActualUrl(@NotNull String url, boolean isLarge) {
        String pattern = "^https?://yfrog.com/([0-9a-z]+)$";
        String imageId = StringUtil.INSTANCE.extractMatchString(pattern, url, null);
        if (imageId != null) {
            MyLog.d("getActualMediaUrl: yfrog.com");
            if (isLarge) {
                // The input URL is reused as is. For example, an ID link with isLarge true simply
                // gets :medium on its end.
                return url + ":medium";
            } else {
                return url + ":iphone";
            }
        }
        return null;
    }

}
