/*
 * Converts movapic.com/pic/<id> pages into direct JPEG URLs on image.movapic.com, choosing the
 * small variant by adding an "s_" prefix to the id.
 */
package com.fennoria.mediaurldispacher;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class MovapicDetector implements ImageDetector {

    public static final MovapicDetector INSTANCE = new MovapicDetector();

    @Override
    public boolean isSupportedUrl(String url) {
        // pic サブフォルダにある画像だけ
        return StringsKt.contains(url, "://movapic.com/", false)
                && new Regex("^https?://movapic.com/pic/[a-zA-Z0-9]+$").matches(url);
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        String matchString = StringUtil.extractMatchString("^https?://movapic.com/pic/([a-zA-Z0-9]+)$", url, null);
        if (matchString != null) {
            MyLog.d("getActualMediaUrl: movapic");
            // For example, id "Ab12" gives ".../pic/Ab12.jpeg" when large and
            // ".../pic/s_Ab12.jpeg" when small.
            return "http://image.movapic.com/pic/" + (isLargeImage ? "" : "s_") + matchString + ".jpeg";
        }
        return null;
    }
}
