/*
 * Turns yfrog.com/<id> links into sized image URLs by appending ":medium" for the large image or
 * ":iphone" for the small one.
 */
package com.fennoria.mediaurldispacher;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class YfrogDetector implements ImageDetector {

    public static final YfrogDetector INSTANCE = new YfrogDetector();

    @Override
    public boolean isSupportedUrl(String url) {
        // yfrog対応
        return StringsKt.contains(url, "://yfrog.com/", false)
                && new Regex("^https?://yfrog.com/([0-9a-z]+)$").matches(url);
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        // yfrog対応
        String matchString = StringUtil.extractMatchString("^https?://yfrog.com/([0-9a-z]+)$", url, null);
        if (matchString != null) {
            MyLog.d("getActualMediaUrl: yfrog.com");
            if (isLargeImage) {
                return url + ":medium";
            } else {
                return url + ":iphone";
            }
        }
        return null;
    }
}
