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

/**
 * Thin delegate to the formatter classes.
 */
public final class EmojiHelperImpl implements EmojiHelperInterface {
    @NonNull
    @Override
    public ImageSpan createEmojiImageSpan(@NonNull Drawable d, float shiftYRatio) {
        return new EmojiImageSpan(d, shiftYRatio);
    }

    @Override
    public void replaceEmojiToEmojiImageSpan(@NonNull SpannableStringBuilder ssb, @Nullable Html.ImageGetter getter) {
        EmojiFormatter.INSTANCE.replaceEmojiToEmojiImageSpan(ssb, getter);
    }

    @Override
    public void replaceHashtagEmojiToEmojiImageSpan(@NonNull SpannableStringBuilder ssb, @Nullable Html.ImageGetter getter) {
        HashtagEmojiFormatter.replaceHashtagEmojiToEmojiImageSpan(ssb, getter);
    }
}
