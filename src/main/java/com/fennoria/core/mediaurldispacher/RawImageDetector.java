/*
 * Accepts direct image links ending in .jpg, .jpeg, .png or .gif, in any letter case, and returns
 * them unchanged for both sizes. MediaUrlDispatcher lists it last, so any service-specific rewrite
 * takes precedence.
 */
package com.fennoria.core.mediaurldispacher;

/**
 * 画像直リンク関連
 */
public final class RawImageDetector implements ImageDetector {
    private RawImageDetector() {
    }

    @Override
    public boolean isSupportedUrl(String url) {

        {
            // Lowercasing lets extensions such as .JPG or .Png count.
            String tmpUrl = url.toLowerCase();
            if (kotlin.g.f.b(tmpUrl, ".jpg")
                    || kotlin.g.f.b(tmpUrl, ".jpeg")
                    || kotlin.g.f.b(tmpUrl, ".png")
                    || kotlin.g.f.b(tmpUrl, ".gif")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toActualUrl(String url, boolean useLarge) {

        if (!isSupportedUrl(url)) {
            return null;
        }

        // The link itself is returned for both large and small.
        return url;
    }

    public static final RawImageDetector INSTANCE = new RawImageDetector();
}
