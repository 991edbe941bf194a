/*
 * Recognizes Twitter GIF image URLs by delegating the check to TkUtil.isTwitterGifImageUrl. The
 * conversion method throws kotlin.NotImplementedError for every input.
 */
package com.fennoria.mediaurldispacher_impl;

import jp.quasatro.util.TkUtil;

import kotlin.NotImplementedError;

import org.jetbrains.annotations.NotNull;

public final class TwitterGifImageDetector implements ImageDetector {

    private TwitterGifImageDetector() {
    }

    public static final TwitterGifImageDetector INSTANCE = new TwitterGifImageDetector();

    @Override
    public boolean isSupportedUrl(@NotNull String url) {
        return TkUtil.INSTANCE.isTwitterGifImageUrl(url);
    }

    /**
     * A caller reaching this gets an Error rather than null, so a null check on the result will
     * not catch this case.
     */
    @Override
    public String toActualUrl(@NotNull String url, boolean isLarge) {
        // TODO 未実装
        throw new NotImplementedError("An operation is not implemented: " + "未実装");
    }

}
