/*
 * Singleton image detector for Twitter GIF image URLs; it does no matching of its own and accepts
 * a URL only when the dispatcher's shared isTwitterGifImageUrl check does.
 */
package com.fennoria.core.mediaurldispacher;

import kotlin.NotImplementedError;

public final class TwitterGifImageDetector implements ImageDetector {
    public static final TwitterGifImageDetector INSTANCE = new TwitterGifImageDetector();

    private TwitterGifImageDetector() {}

    @Override
    public final boolean isSupportedUrl(String url) {
        return MediaUrlDispatcher.INSTANCE.isTwitterGifImageUrl(url);
    }

    @Override
    public final String toActualUrl(String url, boolean isLarge) {
        throw new NotImplementedError("An operation is not implemented: 未実装");
    }
}
