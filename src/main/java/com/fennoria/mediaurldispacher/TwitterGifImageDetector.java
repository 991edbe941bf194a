/*
 * Recognizes Twitter GIF image URLs by delegating the check to TkUtil.isTwitterGifImageUrl.
 */
package com.fennoria.mediaurldispacher;

import jp.quasatro.util.TkUtil;

import kotlin.NotImplementedError;

public final class TwitterGifImageDetector implements ImageDetector {

    public static final TwitterGifImageDetector INSTANCE = new TwitterGifImageDetector();

    @Override
    public boolean isSupportedUrl(String url) {
        return TkUtil.isTwitterGifImageUrl(url);
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        throw new NotImplementedError("An operation is not implemented: " + "未実装");
    }
}
