/*
 * Handles only imgur links under the /r/aww/ path, turning the alphanumeric ID into a direct
 * i.imgur.com JPEG whose file-name suffix selects the size; toActualUrl repeats the pattern rather
 * than calling isSupportedUrl.
 */
package com.fennoria.mediaurldispacher;

import i.f.b.g_2;
import i.j.f_2;
import i.j.s;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

public final class ImgurDetector implements ImageDetector {
    public static final ImgurDetector INSTANCE = new ImgurDetector();

    @Override
    public boolean isSupportedUrl(String url) {
        g_2.b(url, "url");

        // 雑チェック
        if (!s.a((CharSequence)url, (CharSequence)"://imgur.com/", false, 2, (Object)null)) {
            return false;
        }

        // イメージURL?
        //  http://imgur.com/r/aww/Hidryj2
        if (new f_2("^https?://imgur\\.com/r/aww/([a-zA-Z0-9]+)$").a(url)) {
            return true;
        }

        return false;
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        g_2.b(url, "url");

        // イメージURL?
        //  http://imgur.com/r/aww/Hidryj2
        String awwId = StringUtil.extractMatchString("^https?://imgur\\.com/r/aww/([a-zA-Z0-9]+)$", url, null);
        if (awwId != null) {
            // aww
            MyLog.d("getActualMediaUrl: imgur.com");

            // The letter after the ID picks the variant: ID Hidryj2 becomes file Hidryj2h.jpg on
            // i.imgur.com when large and Hidryj2b.jpg otherwise.
            if (isLargeImage) {
                return "http://i.imgur.com/" + awwId + "h.jpg";
            } else {
                return "http://i.imgur.com/" + awwId + "b.jpg";
            }
        }

        return null;
    }
}
