/*
 * Accepts photozou.jp photo show pages over http or https. It maps the numeric photo id to the
 * site's p/img path for the large version or the p/thumb path for the small one.
 */
package com.fennoria.core.mediaurldispacher;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.RegexUtil;

/**
 * photozou.jp 関連
 */
public final class PhotozouDetector implements ImageDetector {
    private PhotozouDetector() {
    }

    @Override
    public boolean isSupportedUrl(String url) {

        // Either of the two show-page prefixes is enough for support. No further path check is
        // done here.
        if (!kotlin.g.f.a(url, "http://photozou.jp/photo/show/")) {
            if (!kotlin.g.f.a(url, "https://photozou.jp/photo/show/")) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toActualUrl(String url, boolean useLarge) {

        //  http://photozou.jp/photo/show/{user}/{photo}
        String matched = RegexUtil.getMatched("^https?://photozou.jp/photo/show/[0-9]+/([0-9]+)$", url, null);
        // toActualUrl is stricter than isSupportedUrl: it needs numeric user and photo ids with
        // nothing after them. So a supported URL can still give null. For /show/12/345, large is
        // p/img/345 and small is p/thumb/345.
        if (matched != null) {
            MyLog.debug("getActualMediaUrl: photozou.jp");
            if (useLarge) {
                // LARGE: http://photozou.jp/p/img/{photo}
                return "http://photozou.jp/p/img/" + matched;
            } else {
                return "http://photozou.jp/p/thumb/" + matched;
            }
        }

        return null;
    }

    public static final PhotozouDetector INSTANCE = new PhotozouDetector();
}
