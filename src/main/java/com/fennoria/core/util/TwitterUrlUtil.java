/*
 * Builds twitter.com search and profile URLs, with the query or screen name encoded by
 * StringUtil.my_urlencode. Also tests whether a URL's host ends in "twitter.com", so subdomains
 * such as mobile.twitter.com match too.
 */
package com.fennoria.core.util;

import androidx.annotation.NonNull;

import java.net.URL;

import jp.quasatro.util.StringUtil;

public class TwitterUrlUtil {

    public static boolean isTwitterHostUrl(URL url) {
        String host = url.getHost();
        // noinspection ConstantConditions
        return host != null && host.endsWith("twitter.com");
    }

    @NonNull
    public static String createTwitterSearchUrl(@NonNull String keyword) {
        return "https://twitter.com/search?q=" + StringUtil.my_urlencode(keyword);
    }

    @SuppressWarnings("SameParameterValue")
    @NonNull
    public static String createTwitterUserUrl(@NonNull String screenName) {
        return "https://twitter.com/" + StringUtil.my_urlencode(screenName);
    }
}
