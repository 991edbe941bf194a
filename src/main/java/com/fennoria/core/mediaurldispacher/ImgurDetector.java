/*
 * Builds direct i.imgur.com jpg addresses for imgur links under the /r/aww/ path only, choosing
 * the file suffix from the large flag, without any download.
 */
package com.fennoria.core.mediaurldispacher;

import jp.quasatro.util.Logger;
import jp.quasatro.util.RegexUtil;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

final public class ImgurDetector implements ImageDetector {
    public static final ImgurDetector INSTANCE = new ImgurDetector();

    @Override
    final public boolean isSupportedUrl(String url) {
        if (StringsKt.contains((CharSequence) url, (CharSequence) "://imgur.com/", false)) {
            if (new Regex("^https?://imgur\\.com/r/aww/([a-zA-Z0-9]+)$").matches((CharSequence) url)) {
                return true;
            }
        }
        return false;
    }

    @Override
    final public String toActualUrl(String url, boolean large) {
        String retUrl = null;
        String id = RegexUtil.extractFirstGroup("^https?://imgur\\.com/r/aww/([a-zA-Z0-9]+)$", url, null);
        if (id != null) {
            Logger.debug("getActualMediaUrl: imgur.com");
            if (large) {
                retUrl = "http://i.imgur.com/" + id + "h.jpg";
            } else {
                retUrl = "http://i.imgur.com/" + id + "b.jpg";
            }
        }
        return retUrl;
    }

    private ImgurDetector() {
    }
}
