/*
 * Derives a thumbnail image URL from YouTube watch links on www or m.youtube.com and from youtu.be
 * short links.
 */
package com.fennoria.mediaurldispacher;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import kotlin.text.Regex;

public final class YoutubeDetector implements ImageDetector {

    public static final YoutubeDetector INSTANCE = new YoutubeDetector();

    @Override
    public boolean isSupportedUrl(String url) {
        // The trailing ".*" lets extra parameters follow the id, and the leading "\\?.*" lets v=
        // appear anywhere in the query string.
        return new Regex("^https?://(www\\.youtube\\.com/watch\\?.*v=|m\\.youtube\\.com/watch\\?.*v=|youtu\\.be/)([\\w-]+).*").matches(url);
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        String videoId = StringUtil.extractMatchString("^https?://www\\.youtube\\.com/watch\\?.*v=([\\w-]+).*", url, null);
        if (videoId == null) {
            videoId = StringUtil.extractMatchString("^https?://m\\.youtube\\.com/watch\\?.*v=([\\w-]+).*", url, null);
        }
        if (videoId == null) {
            videoId = StringUtil.extractMatchString("^https?://youtu\\.be/([\\w-]+).*", url, null);
        }
        if (videoId != null) {
            MyLog.d("getActualMediaUrl: www.youtube.com");
            // isLargeImage is ignored, so the same 0.jpg thumbnail URL is returned for both sizes.
            return "http://i.ytimg.com/vi/" + videoId + "/0.jpg";
        }
        return null;
    }
}
