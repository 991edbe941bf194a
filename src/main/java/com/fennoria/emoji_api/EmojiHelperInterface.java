package com.fennoria.emoji_api;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

/**
 * Implementations edit spanBuilder in place; the replace methods return nothing, so results show
 * only through it.
 */
public interface EmojiHelperInterface {
    void replaceEmojiToEmojiImageSpan(SpannableStringBuilder spanBuilder, Html.ImageGetter imageGetter);

    /**
     * Puts the span spanFactory makes for each emoji's image URL over that emoji; returns how many
     * emoji were replaced.
     */
    int replaceEmojiToEmojiImageSpan(SpannableStringBuilder spanBuilder, Function1<String, ImageSpan> spanFactory);

    void replaceHashtagEmojiToEmojiImageSpan(SpannableStringBuilder spanBuilder, Html.ImageGetter imageGetter);

    ImageSpan createEmojiImageSpan(Drawable drawable, float textSizePx);

    /**
     * Calls action for each emoji of text, in order: its start and end offsets, the matched text
     * and its image URL.
     */
    void forEachEmojis(String text, Function4<Integer, Integer, String, String, Unit> action);
}
