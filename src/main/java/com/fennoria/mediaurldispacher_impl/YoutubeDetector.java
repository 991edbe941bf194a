/*
 * Builds a thumbnail image URL for YouTube videos. It pulls the video ID out of desktop watch,
 * mobile watch or short youtu.be links and places it in the ytimg thumbnail path ending in 0.jpg.
 * isLarge is ignored.
 */
package com.fennoria.mediaurldispacher_impl;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import kotlin.text.Regex;

import org.jetbrains.annotations.NotNull;

public final class YoutubeDetector implements ImageDetector {

    private YoutubeDetector() {
    }

    public static final YoutubeDetector INSTANCE = new YoutubeDetector();

    @Override
    public boolean isSupportedUrl(@NotNull String url) {
        // One alternation covers the three link forms. The ID is word characters and hyphens, and
        // the trailing .* lets anything follow it.
        String regex = "^https?://(www\\.youtube\\.com/watch\\?.*v=|m\\.youtube\\.com/watch\\?.*v=|youtu\\.be/)([\\w-]+).*";
        return (new Regex(regex).matches(url));
    }

    @Override
    public String toActualUrl(@NotNull String url, boolean isLarge) {
        // The three patterns are tried in turn, each only if the previous one found nothing. In
        // watch links the .* before v= allows other parameters first, so watch?t=1&v=abc gives
        // abc.
        String pattern = "^https?://www\\.youtube\\.com/watch\\?.*v=([\\w-]+).*";
        String videoId = StringUtil.INSTANCE.extractMatchString(pattern, url, null);
        if (videoId == null) {
            pattern = "^https?://m\\.youtube\\.com/watch\\?.*v=([\\w-]+).*";
            videoId = StringUtil.INSTANCE.extractMatchString(pattern, url, null);
        }
        if (videoId == null) {
            pattern = "^https?://youtu\\.be/([\\w-]+).*";
            videoId = StringUtil.INSTANCE.extractMatchString(pattern, url, null);
        }
        if (videoId != null) {
            MyLog.d("getActualMediaUrl: www.youtube.com");
            return "https://i.ytimg.com/vi/" + videoId + "/0.jpg";
        }
        return null;
    }

}
