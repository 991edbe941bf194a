/*
 * Builds a thumbnail URL for nicovideo.jp watch pages and nico.ms short links that carry an "sm"
 * number, spreading requests over numbered thumbnail hosts.
 */
package com.fennoria.mediaurldispacher;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import kotlin.text.Regex;

public final class NicovideoDetector implements ImageDetector {

    public static final NicovideoDetector INSTANCE = new NicovideoDetector();

    @Override
    public boolean isSupportedUrl(String url) {
        // Kotlin's matches() requires the whole string to fit, so anything after the digits, such
        // as a query string, makes the URL unsupported.
        return new Regex("^https?://(www\\.nicovideo\\.jp/watch|nico\\.ms)/sm(\\d+)").matches(url);
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        String matchString = StringUtil.extractMatchString("^https?://www\\.nicovideo\\.jp/watch/sm(\\d+)", url, null);
        if (matchString == null) {
            matchString = StringUtil.extractMatchString("^https?://nico\\.ms/sm(\\d+)", url, null);
        }
        if (matchString != null) {
            MyLog.d("getActualMediaUrl: www.nicovideo.jp or nico.ms");
            // The host number is the video number mod 4 plus 1, so it is always 1 through 4; sm9
            // gives 9 % 4 = 1, so the host is tn-skr2. A digit run too long for a long makes
            // parseLong throw NumberFormatException.
            long value = Long.parseLong(matchString);
            long mod = value % 4;
            value = mod + 1;
            return "http://tn-skr" + value + ".smilevideo.jp/smile?i=" + matchString;
        }
        return null;
    }
}
