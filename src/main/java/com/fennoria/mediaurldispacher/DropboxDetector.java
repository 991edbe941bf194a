/*
 * Recognises Dropbox shared-file links whose path ends in png or jpg and turns one into a direct
 * image URL by fetching the share page and reading the first img src inside its preview-box div.
 */
package com.fennoria.mediaurldispacher;

import i.f.b.g_2;
import i.j.f_2;
import i.j.s;

import jp.quasatro.util.StringUtil;
import jp.quasatro.util.TkUtil;

public final class DropboxDetector implements ImageDetector {
    public static final DropboxDetector INSTANCE = new DropboxDetector();

    @Override
    public boolean isSupportedUrl(String url) {
        g_2.b(url, "url");

        // 雑チェック
        if (!s.a((CharSequence)url, (CharSequence)"://www.dropbox.com/", false, 2, (Object)null)) {
            return false;
        }

        // イメージURL?
        //  https://www.dropbox.com/s/**/*.png ...
        if (new f_2("^https?://www.dropbox.com/s/.*(png|jpg)$").a(url)) {
            return true;
        }
        return false;
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        g_2.b(url, "url");

        if (isSupportedUrl(url)) {
            // dropbox
            String content = TkUtil.downloadStringWithRedirect(url);
            if (content != null) {
                return StringUtil.extractMatchString("<div class=\"preview-box\".*?<img .*?src=\"(.*?)\"", content, null);
            }
        }

        return null;
    }
}
