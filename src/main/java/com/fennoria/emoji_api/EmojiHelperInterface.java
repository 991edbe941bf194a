package com.fennoria.emoji_api;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

/**
 * Implementations edit spanBuilder in place; the replace methods return nothing, so results show
 * only through it.
 */
public interface EmojiHelperInterface {
    void replaceEmojiToEmojiImageSpan(SpannableStringBuilder spanBuilder, Html.ImageGetter imageGetter);

    void replaceHashtagEmojiToEmojiImageSpan(SpannableStringBuilder spanBuilder, Html.ImageGetter imageGetter);

    ImageSpan createEmojiImageSpan(Drawable drawable, float textSizePx);
}
