/*
 * Resolves ow.ly/i/<id> image links. The small version is a fixed static URL, while the large one
 * requires downloading the "original" page and scraping the image source out of it.
 */
package com.fennoria.mediaurldispacher;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;
import jp.quasatro.util.TkUtil;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class OwlyDetector implements ImageDetector {

    public static final OwlyDetector INSTANCE = new OwlyDetector();

    @Override
    public boolean isSupportedUrl(String url) {
        return StringsKt.contains(url, "://ow.ly/", false)
                && new Regex("^https?://ow\\.ly/i/([a-zA-Z0-9]+)$").matches(url);
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        String imageId = StringUtil.extractMatchString("^https?://ow\\.ly/i/([a-zA-Z0-9]+)$", url, null);
        if (imageId != null) {
            MyLog.d("getActualMediaUrl: ow.ly");
            if (isLargeImage) {
                // This is a network download that follows redirects and blocks the caller; a null
                // result, or a page without an imageWrapper element, makes the method return null.
                String docString = TkUtil.downloadStringWithRedirect("http://ow.ly/i/" + imageId + "/original");
                if (docString != null) {
                    return StringUtil.extractMatchString("class=\"imageWrapper\".*?src=\"(.*?)\"", docString, null);
                }
                return null;
            } else {
                return "http://static.ow.ly/photos/normal/" + imageId + ".jpg";
            }
        }
        return null;
    }
}
