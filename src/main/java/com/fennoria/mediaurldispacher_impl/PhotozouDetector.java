/*
 * Turns Photozou photo page links into direct image addresses. Large requests get the full image
 * path and small ones the thumbnail path, with no network access. The class has no state and is
 * used through INSTANCE.
 */
package com.fennoria.mediaurldispacher_impl;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

// フォト蔵
public final class PhotozouDetector implements ImageDetector {

    private PhotozouDetector() {
    }

    public static final PhotozouDetector INSTANCE = new PhotozouDetector();

    @Override
    public boolean isSupportedUrl(@NotNull String url) {
        // This is only a prefix check, so links with other path shapes still count as supported
        // here, while toActualUrl returns null for them.
        return StringsKt.startsWith(url, "http://photozou.jp/photo/show/", false) ||
                StringsKt.startsWith(url, "https://photozou.jp/photo/show/", false);
    }

    @Override
    public String toActualUrl(@NotNull String url, boolean isLarge) {
        // The URL must end with two numeric path segments, and the second one is the photo ID used
        // below. For example, show/123/456 gives 456.
        String pattern = "^https?://photozou.jp/photo/show/[0-9]+/([0-9]+)$";
        String imageId = StringUtil.INSTANCE.extractMatchString(pattern, url, null);
        if (imageId != null) {
            MyLog.d("getActualMediaUrl: photozou.jp");
            String imgUrl = "";
            if (isLarge) {
                // http://photozou.jp/p/img/35836025
                imgUrl = "http://photozou.jp/p/img/" + imageId;
            } else {
                // http://photozou.jp/p/thumb/35836025
                imgUrl = "http://photozou.jp/p/thumb/" + imageId;
            }
            return imgUrl;
        }
        return null;
    }

}
