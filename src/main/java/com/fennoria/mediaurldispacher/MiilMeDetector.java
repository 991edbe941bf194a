/*
 * Accepts miil.me post links of the form /p/ plus letters and digits and derives the image URL by
 * suffixing the post URL itself.
 */
package com.fennoria.mediaurldispacher;

import i.f.b.g_2;
import i.j.f_2;
import i.j.s;

public final class MiilMeDetector implements ImageDetector {
    public static final MiilMeDetector INSTANCE = new MiilMeDetector();

    @Override
    public boolean isSupportedUrl(String url) {
        g_2.b(url, "url");

        // 雑チェック
        if (!s.a((CharSequence)url, (CharSequence)"://miil.me/", false, 2, (Object)null)) {
            return false;
        }

        // イメージURL?
        if (new f_2("^https?://miil\\.me/p/[a-zA-Z0-9]+$").a(url)) {
            return true;
        }

        return false;
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        g_2.b(url, "url");

        // イメージURL?
        if (isSupportedUrl(url)) {
            // For post ID abc the result is the post URL ending in /p/abc.jpg when large and
            // /p/abc.jpg?size=300 otherwise.
            if (isLargeImage) {
                return url + ".jpg";
            } else {
                return url + ".jpg?size=300";
            }
        }
        return null;
        
    }

}
