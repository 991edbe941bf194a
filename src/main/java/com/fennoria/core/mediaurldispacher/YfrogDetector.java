/*
 * Maps yfrog.com short links with a lowercase alphanumeric id to image URLs by appending a size
 * suffix, with no network access.
 */
package com.fennoria.core.mediaurldispacher;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringResources;

public final class YfrogDetector implements ImageDetector {
    public static final YfrogDetector INSTANCE = new YfrogDetector();

    private YfrogDetector() {}

    @Override
    public final boolean isSupportedUrl(String url) {
        return url.contains("://yfrog.com/") && url.matches("^https?://yfrog.com/([0-9a-z]+)$");
    }

    @Override
    public final String toActualUrl(String url, boolean largeImage) {
        String result = null;
        // For a matching URL ending in /abc, largeImage true appends :medium and false appends
        // :iphone; anything else, including ids with uppercase letters, yields null.
        if (StringResources.findByRegex("^https?://yfrog.com/([0-9a-z]+)$", url, null) != null) {
            MyLog.debug("getActualMediaUrl: yfrog.com");
            if (largeImage) {
                result = url + ":medium";
            } else {
                result = url + ":iphone";
            }
        }
        return result;
    }
}
