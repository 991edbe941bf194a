/*
 * Maps Ow.ly image page links to image addresses. The small variant is built directly from the
 * page ID. The large one downloads the page's original view and pulls the image source out of its
 * HTML, so it needs network access. The class has no state and is used through INSTANCE.
 */
package com.fennoria.mediaurldispacher_impl;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;
import jp.quasatro.util.TkUtil;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

// Ow.ly
//  http://ow.ly/i/9QAEO => http://static.ow.ly/photos/normal/9QAEO.jpg
public final class OwlyDetector implements ImageDetector {

    private OwlyDetector() {
    }

    public static final OwlyDetector INSTANCE = new OwlyDetector();

    @Override
    public boolean isSupportedUrl(@NotNull String url) {
        String pattern = "^https?://ow\\.ly/i/([a-zA-Z0-9]+)$";
        // The cheap substring test runs before the regex, and the regex must match the whole URL,
        // so only the /i/ form followed by letters and digits passes.
        return StringsKt.contains(url, "://ow.ly/", false) && (new Regex(pattern).matches(url));
    }

    @Override
    public String toActualUrl(@NotNull String url, boolean isLarge) {
        String pattern = "^https?://ow\\.ly/i/([a-zA-Z0-9]+)$";
        String imageId = StringUtil.INSTANCE.extractMatchString(pattern, url, null);
        // When no ID is captured, every branch is skipped and the method returns null.
        if (imageId != null) {
            MyLog.d("getActualMediaUrl: ow.ly");
            if (isLarge) {
                String imageUrl = "http://ow.ly/i/" + imageId + "/original";
                String htmlString = TkUtil.INSTANCE.downloadStringWithRedirect(imageUrl);
                // If the download yields null, nothing is extracted and the method falls through
                // to return null.
                if (htmlString != null) {
                    // Takes the first src value after the imageWrapper class marker and returns it
                    // as found. The lazy .*? stops at the nearest match.
                    String partUrl = StringUtil.INSTANCE.extractMatchString("class=\"imageWrapper\".*?src=\"(.*?)\"", htmlString, null);
                    return partUrl;
                }
            } else {
                String imgUrl = "http://static.ow.ly/photos/normal/" + imageId + ".jpg";
                return imgUrl;
            }
        }
        return null;
    }

}
