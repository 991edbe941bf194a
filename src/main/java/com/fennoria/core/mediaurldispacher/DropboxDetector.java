/*
 * Recognizes Dropbox shared-file links ending in png or jpg. It resolves such a link by
 * downloading the link's HTML page and taking the src of the first img that follows a preview-box
 * div. The private constructor leaves INSTANCE as the only instance.
 */
package com.fennoria.core.mediaurldispacher;

import jp.quasatro.util.RegexUtil;
import jp.quasatro.util.StringResources;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

final public class DropboxDetector implements ImageDetector {
    public static final DropboxDetector INSTANCE = new DropboxDetector();

    @Override
    final public boolean isSupportedUrl(final String url) {
        if (StringsKt.contains((CharSequence) url, (CharSequence) "://www.dropbox.com/", false)) {
                if(new Regex("^https?://www.dropbox.com/s/.*(png|jpg)$").matches((CharSequence)url)) {
                    return true;
                }
        }
        return false;
    }

    @Override
    final public String toActualUrl(String url, boolean large) {
        String retUrl = null;
        if (isSupportedUrl(url)) {
            // Blocking network call. The result is null when the URL is unsupported, the download
            // fails or no img src matches, and the large flag is ignored.
            String html = StringResources.downloadString(url);
            if (html != null) {
                retUrl = RegexUtil.extractFirstGroup("<div class=\"preview-box\".*?<img .*?src=\"(.*?)\"", html, null);
            }
        }
        return retUrl;
    }

    private DropboxDetector() {
    }
}
