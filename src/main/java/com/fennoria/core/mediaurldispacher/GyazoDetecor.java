/*
 * Maps gyazo.com page links whose only path segment is lowercase letters and digits to a direct
 * png address on i.gyazo.com, with no network access.
 */
package com.fennoria.core.mediaurldispacher;

import jp.quasatro.util.Logger;
import jp.quasatro.util.RegexUtil;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

final public class GyazoDetecor implements ImageDetector {
    public static final GyazoDetecor INSTANCE = new GyazoDetecor();

    @Override
    final public boolean isSupportedUrl(String url) {
        if(StringsKt.contains((CharSequence) url, (CharSequence) "://gyazo.com/", false)) {
            if(new Regex("^https?://gyazo.com/([0-9a-z]+)$").matches((CharSequence)url)) {
                return true;
            }
        }
        return false;
    }

    @Override
    final public String toActualUrl(String url, boolean large) {
        String retUrl = null;
        String id01 = RegexUtil.extractFirstGroup("^https?://gyazo.com/([0-9a-z]+)$", url, null);
        if (id01 != null) {
            Logger.debug("getActualMediaUrl: gyazo.com");
            retUrl = "https://i.gyazo.com/" + id01 + ".png";
        }
        return retUrl;
    }

    private GyazoDetecor() {
    }

}
