/*
 * Recognizes Dropbox shared links ending in png or jpg and, for those, downloads the shared page
 * and extracts the preview image's src from its HTML. It is a stateless singleton reached through
 * the ImageDetector interface.
 */
package com.fennoria.mediaurldispacher_impl;

import androidx.annotation.Nullable;

import jp.quasatro.util.StringUtil;
import jp.quasatro.util.TkUtil;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class DropboxDetector implements ImageDetector {
    private DropboxDetector() {
    }

    public static final DropboxDetector INSTANCE = new DropboxDetector();

    /**
     * "http://www.dropbox.com/s/xxx.png" 形式か
     *
     * @return dropbox.com ?
     */
    @Override
    public boolean isSupportedUrl(@androidx.annotation.NonNull String url) {
        // The substring test runs first, so the regex is compiled only for URLs that mention the
        // host. matches() must cover the whole URL, so a query string after the extension fails.
        return StringsKt.contains((CharSequence) url, (CharSequence) "://www.dropbox.com/", false) && new Regex("^https?://www.dropbox.com/s/.*(png|jpg)$").matches(url);

    }

    /**
     * DropboxのURLを実際の画像を示すURLに変換する（ネットワークアクセスあり）
     *
     * @param originalUrl Dropbox URL
     * @return 実際の画像URL
     */
    @Override
    @Nullable
    public String toActualUrl(@androidx.annotation.NonNull String originalUrl, boolean standardResolution) {
        // The dispatcher hands every URL to every detector in turn, so this guard keeps other
        // sites' URLs from causing a download.
        if (isSupportedUrl(originalUrl)) {

            final String pageString = TkUtil.INSTANCE.downloadStringWithRedirect(originalUrl);
            // A null page makes this detector return null, and the dispatcher moves on to the next
            // detector.
            if (pageString == null) {
                return null;
            }

            return StringUtil.INSTANCE.extractMatchString("<div class=\"preview-box\".*?<img .*?src=\"(.*?)\"", pageString, null);
        }
        return null;
    }


}
