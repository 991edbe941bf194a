/*
 * Rewrites Twitter media image URLs into a sized form: large requests ask for 4096x4096 and small
 * ones for small, with any trailing colon suffix dropped first. The class has no state and is used
 * through its single INSTANCE.
 */
package com.fennoria.mediaurldispacher_impl;

import jp.quasatro.util.MyLog;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

// 公式Twitter画像
//  ex. https://pbs.twimg.com/media/FBFYIHYaRwAeCTc.jpg:large
public final class OfficialTwitterImageDetector implements ImageDetector {

    private OfficialTwitterImageDetector() {
    }

    public static final OfficialTwitterImageDetector INSTANCE = new OfficialTwitterImageDetector();

    @Override
    public boolean isSupportedUrl(@NotNull String url) {
        // This is a case-sensitive substring test, so any URL containing the .twimg.com host part
        // followed by a /media/ path qualifies.
        return StringsKt.contains(url, ".twimg.com/media/", false);
    }

    @Override
    public String toActualUrl(@NotNull String url, boolean isLarge) {
        if (!isSupportedUrl(url)) {
            return null;
        }
        MyLog.d("getActualMediaUrl: twitter.twimg");

        // original なら4096x4096
        // thumb ならsmall

        String size = (isLarge ? "4096x4096" : "small");
        // The colon is searched for only after the last slash, so the scheme's colon is skipped.
        // For a last segment abc.jpg:large, base becomes the URL up to abc.jpg.
        int slash = url.lastIndexOf('/');
        int colon = url.indexOf(':', slash + 1);
        String base = (colon >= 0 ? url.substring(0, colon) : url);
        int dot = base.lastIndexOf('.');
        // The dot must come after the last slash, so a dot in the host name is never taken as the
        // extension. With no such dot, the extension is empty.
        String extension = (dot > slash ? base.substring(dot + 1) : "");


        // 画像URLに拡張子を含まない場合の対応 (https://pbs.twimg.com/media/DT_GrjqW4AE2nff:4096x4096 など)
        if (extension.length() == 0) {
            return base + ":" + size;
        }

        // filename:large
        // filename?format=ext&name=small

        String filename = base.substring(0, base.length() - extension.length() - 1);
        // The dot and extension are stripped and moved into the query. For example, abc.jpg with
        // isLarge false ends as abc?format=jpg&name=small.
        String retval = filename + "?format=" + extension + "&name=" + size;
        MyLog.dd("url[" + filename + "][" + extension + "] -> [" + retval + "]");

        return retval;
    }

}
