/*
 * Accepts movapic.com/pic/{alphanumeric id} pages and builds the image host's JPEG URL, adding an
 * s_ prefix to the id for the small version.
 */
package com.fennoria.core.mediaurldispacher;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.RegexUtil;

import kotlin.g.e_2;

/**
 * movapic 関連
 */
public final class MovapicDetector implements ImageDetector {
    private MovapicDetector() {
    }

    @Override
    public boolean isSupportedUrl(String url) {

        if (kotlin.g.f.a((CharSequence) url, (CharSequence) "://movapic.com/")) {
            if (new e_2("^https?://movapic.com/pic/[a-zA-Z0-9]+$").a(url)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toActualUrl(String url, boolean useLarge) {

        //  http://movapic.com/pic/{id}
        String matched = RegexUtil.getMatched("^https?://movapic.com/pic/([a-zA-Z0-9]+)$", url, null);
        // The captured id names the file. For id abc, large gives /pic/abc.jpeg and small gives
        // /pic/s_abc.jpeg.
        if (matched != null) {
            MyLog.debug("getActualMediaUrl: movapic");
            return "http://image.movapic.com/pic/" + (useLarge ? "" : "s_") + matched + ".jpeg";
        }

        return null;
    }

    public static final MovapicDetector INSTANCE = new MovapicDetector();
}
