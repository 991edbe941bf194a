/*
 * Accepts niconico watch and nico.ms links with an sm number. It maps them to a thumbnail URL on
 * one of four numbered smilevideo servers, chosen from the video number.
 */
package com.fennoria.core.mediaurldispacher;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.RegexUtil;

import kotlin.g.e_2;

/**
 * niconico 関連
 */
public final class NicovideoDetector implements ImageDetector {
    private NicovideoDetector() {
    }

    @Override
    public boolean isSupportedUrl(String url) {

        // The pattern has no end anchor, so a URL with extra text after the sm digits is still
        // accepted.
        return new e_2("^https?://(www\\.nicovideo\\.jp/watch|nico\\.ms)/sm(\\d+)").a(url);
    }

    @Override
    public String toActualUrl(String url, boolean useLarge) {

        // http://www.nicovideo.jp/watch/sm{id}
        // -> http://tn-skr{n}.smilevideo.jp/smile?i={id}
        String matched1 =
                RegexUtil.getMatched("^https?://www\\.nicovideo\\.jp/watch/sm(\\d+)", url, null);
        // http://nico.ms/sm{id}
        // -> http://tn-skr{n}.smilevideo.jp/smile?i={id}
        String matched2 = RegexUtil.getMatched("^https?://nico\\.ms/sm(\\d+)", url, null);
        // The watch-page form is tried first, then the nico.ms form. Null when neither matches.
        String target_number = matched1 != null ? matched1
                : matched2 != null ? matched2 : null;
        if (target_number != null) {
            MyLog.debug("getActualMediaUrl: www.nicovideo.jp or nico.ms");
            // Worked example: sm9 gives id 9, 9 % 4 + 1 = 2, so the server is tn-skr2 with i=9. A
            // digit run too large for a long makes parseLong throw NumberFormatException, which is
            // not caught here.
            long id = Long.parseLong(target_number);
            int server_number = (int) (id % 4 + 1);
            return "http://tn-skr" + server_number + ".smilevideo.jp/smile?i=" + target_number;
        }

        return null;
    }

    public static final NicovideoDetector INSTANCE = new NicovideoDetector();
}
