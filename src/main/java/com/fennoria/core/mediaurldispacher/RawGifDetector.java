/*
 * Accepts URLs ending in .gif, in any letter case, and returns them unchanged. MediaUrlDispatcher
 * uses it to classify such links for internal browser playback.
 */
package com.fennoria.core.mediaurldispacher;

/**
 * 画像直リンク関連
 */
public final class RawGifDetector implements ImageDetector {
    private RawGifDetector() {
    }

    @Override
    public boolean isSupportedUrl(String url) {

        // *.gif
        {
            // Lowercasing lets .GIF and .Gif count.
            String tmpUrl = url.toLowerCase();
            if (kotlin.g.f.b(tmpUrl, ".gif")) {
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

        // The direct link is already the image, so useLarge is ignored.
        return url;
    }

    public static final RawGifDetector INSTANCE = new RawGifDetector();
}
