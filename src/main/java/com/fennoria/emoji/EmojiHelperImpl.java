/*
 * Stateless implementation of EmojiHelperInterface that forwards each call to the EmojiFormatter
 * singleton or to HashtagEmojiFormatter's static method. It adds no logic of its own, so any
 * instance behaves the same and the formatters decide all results.
 */
package com.fennoria.emoji;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennoria.emoji.ui.EmojiImageSpan;
import com.fennoria.emoji.util.EmojiFormatter;
import com.fennoria.emoji.util.HashtagEmojiFormatter;
import com.fennoria.emoji_api.EmojiHelperInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class EmojiHelperImpl implements EmojiHelperInterface {
    @NonNull
    @Override
    public ImageSpan createEmojiImageSpan(@NonNull Drawable d, float shiftYRatio) {
        return new EmojiImageSpan(d, shiftYRatio);
    }

    @Override
    public void replaceEmojiToEmojiImageSpan(@NonNull SpannableStringBuilder ssb, @Nullable Html.ImageGetter getter) {
        // This overload builds spans from drawables returned by the getter; the overload below
        // instead takes a factory that builds an ImageSpan from a String and returns the
        // formatter's int result.
        EmojiFormatter.INSTANCE.replaceEmojiToEmojiImageSpan(ssb, getter);
    }

    @Override
    public int replaceEmojiToEmojiImageSpan(@NonNull SpannableStringBuilder ssb, @NonNull Function1<String, ImageSpan> spanFactory) {
        return EmojiFormatter.INSTANCE.replaceEmojiToEmojiImageSpan(ssb, spanFactory);
    }

    @Override
    public void replaceHashtagEmojiToEmojiImageSpan(@NonNull SpannableStringBuilder ssb, @Nullable Html.ImageGetter getter) {
        // Inserts a space after each mapped hashtag and spans it with an EmojiImageSpan; a null
        // getter gives an empty ColorDrawable.
        HashtagEmojiFormatter.replaceHashtagEmojiToEmojiImageSpan(ssb, getter);
    }

    @Override
    public void forEachEmojis(@NonNull String text, @NonNull Function4<Integer, Integer, String, String, Unit> action) {
        EmojiFormatter.INSTANCE.forEachEmojis(text, action);
    }
}
