/*
 * Handles official Twitter media URLs under .twimg.com/media/ by appending a size suffix, :large
 * for the large version and :small for the small one.
 */
package com.fennoria.core.mediaurldispacher;

import jp.quasatro.util.MyLog;

/**
 * Twitter 公式写真関連
 */
public final class OfficialTwitterImageDetector implements ImageDetector {
    private OfficialTwitterImageDetector() {
    }

    @Override
    public boolean isSupportedUrl(String url) {

        // pbs.twimg.com/media/***.jpg or png
        return kotlin.g.f.a((CharSequence) url, (CharSequence) ".twimg.com/media/");
    }

    @Override
    public String toActualUrl(String url, boolean useLarge) {

        // A rejected URL gives null, so getActualMediaUrl moves on to the next detector.
        if (!isSupportedUrl(url)) {
            return null;
        }

        MyLog.debug("getActualMediaUrl: twitter.twimg");
        if (useLarge) {
            return url + ":large";
        } else {
            return url + ":small";  // small, medium, thumb, ... etc...
        }
    }

    public static final OfficialTwitterImageDetector INSTANCE = new OfficialTwitterImageDetector();
}
