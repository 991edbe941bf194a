/*
 * Turns YouTube watch and youtu.be links into the URL of their still thumbnail image, built from
 * the video id alone with no network access.
 */
package com.fennoria.core.mediaurldispacher;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringResources;

public final class YoutubeDetector implements ImageDetector {
    public static final YoutubeDetector INSTANCE = new YoutubeDetector();

    private YoutubeDetector() {}

    @Override
    public final boolean isSupportedUrl(String url) {
        // Accepts www and m watch pages with a v= parameter anywhere in the query, and youtu.be
        // short links.
        return url.matches("^https?://(www\\.youtube\\.com/watch\\?.*v=|m\\.youtube\\.com/watch\\?.*v=|youtu\\.be/)([\\w-]+).*");
    }

    @Override
    public final String toActualUrl(String url, boolean largeImage) {
        String result = null;
        // The three host forms are tried in turn; for a youtu.be link ending in abc-1?t=5 the id
        // stops at ? and the result is the i.ytimg.com path /vi/abc-1/0.jpg.
        String matchString = StringResources.findByRegex("^https?://www\\.youtube\\.com/watch\\?.*v=([\\w-]+).*", url, null);
        if (matchString == null) {
            matchString = StringResources.findByRegex("^https?://m\\.youtube\\.com/watch\\?.*v=([\\w-]+).*", url, null);
        }
        if (matchString == null) {
            matchString = StringResources.findByRegex("^https?://youtu\\.be/([\\w-]+).*", url, null);
        }
        if (matchString != null) {
            MyLog.debug("getActualMediaUrl: www.youtube.com");
            result = "http://i.ytimg.com/vi/" + matchString + "/0.jpg";
        }
        return result;
    }
}
