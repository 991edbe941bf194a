/*
 * Maps photozou.jp photo pages to image URLs by reusing the photo id in either the full-image or
 * the thumbnail path.
 */
package com.fennoria.mediaurldispacher;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import kotlin.text.StringsKt;

public final class PhotozouDetector implements ImageDetector {

    public static final PhotozouDetector INSTANCE = new PhotozouDetector();

    @Override
    public boolean isSupportedUrl(String url) {
        // This prefix check is looser than the pattern in toActualUrl, so a URL can be supported
        // here and still resolve to null.
        return StringsKt.startsWith(url, "http://photozou.jp/photo/show/", false)
                || StringsKt.startsWith(url, "https://photozou.jp/photo/show/", false);
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        String photoId = StringUtil.extractMatchString("^https?://photozou.jp/photo/show/[0-9]+/([0-9]+)$", url, null);
        if (photoId != null) {
            MyLog.d("getActualMediaUrl: photozou.jp");
            if (isLargeImage) {
                return "http://photozou.jp/p/img/" + photoId;
            } else {
                return "http://photozou.jp/p/thumb/" + photoId;
            }
        }
        return null;
    }
}
