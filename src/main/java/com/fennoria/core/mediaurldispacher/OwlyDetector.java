/*
 * Handles ow.ly image pages of the form /i/{alphanumeric id}. The small URL is built directly from
 * the id. The large URL comes from fetching the original page's HTML and taking the image source
 * inside the imageWrapper element.
 */
package com.fennoria.core.mediaurldispacher;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.RegexUtil;
import jp.quasatro.util.StringResources;

import kotlin.g.e_2;

/**
 * ow.ly 関連
 */
public final class OwlyDetector implements ImageDetector {
    private OwlyDetector() {
    }

    @Override
    public boolean isSupportedUrl(String url) {

        if (kotlin.g.f.a((CharSequence) url, (CharSequence) "://ow.ly/")) {
            if (new e_2("^https?://ow\\.ly/i/([a-zA-Z0-9]+)$").a(url)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toActualUrl(String url, boolean useLarge) {

        //  http://ow.ly/i/{id}
        String matched = RegexUtil.getMatched("^https?://ow\\.ly/i/([a-zA-Z0-9]+)$", url, null);
        // Null when the URL does not fit the pattern. Otherwise matched holds the id until it is
        // reused below.
        if (matched != null) {
            MyLog.debug("getActualMediaUrl: ow.ly");
            if (useLarge) {
                // http://ow.ly/i/{id}/original
                // <div class="imageWrapper"><img class="imageSource" src="http://static.ow.ly/photos/original/{name}.jpeg" ... /></div>
                // -> http://static.ow.ly/photos/original/{name}.jpeg
                String html = StringResources.fetchString("http://ow.ly/i/" + matched + "/original");
                // If the fetch returns null or no wrapper is found, the method falls through to
                // null. So the large version can fail while the small one succeeds, and the fetch
                // blocks the calling thread.
                if (html != null) {
                    // The lazy .*? takes the first src attribute after the imageWrapper class
                    // attribute.
                    matched = RegexUtil.getMatched("class=\"imageWrapper\".*?src=\"(.*?)\"", html, null);
                    if (matched != null) {
                        return matched;
                    }
                }
            } else {
                // SMALL: http://static.ow.ly/photos/normal/{id}.jpg
                matched = "http://static.ow.ly/photos/normal/" + matched + ".jpg";
                // Built without network access. Id abc gives /photos/normal/abc.jpg.
                return matched;
            }
        }

        return null;
    }

    public static final OwlyDetector INSTANCE = new OwlyDetector();
}
