/*
 * Extension helpers that attach styling spans to a SpannableStringBuilder: absolute text size,
 * foreground color, an icon drawable and a SuperscriptSpanAdjuster. The size and superscript spans
 * run from the given start to the builder's current end, so they cover only text already appended.
 * The icon helpers cover exactly one character, which the caller must have appended beforehand as
 * a placeholder. Every span uses SPAN_EXCLUSIVE_EXCLUSIVE, so text appended later at either edge
 * does not pick it up.
 */
package com.fennoria.timeline_renderer_impl.util

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.emoji_api.EmojiHelperInterface
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_renderer_impl.SuperscriptSpanAdjuster
import com.atermenji.android.iconicdroid.icon.Icon
import jp.quasatro.util.TkUtil

fun SpannableStringBuilder.setAbsoluteSizeSpan(context: Context, fontSizeSp: Float, start: Int) {
    // Converts sp to pixels, and toInt drops any fractional pixel.
    val spanSize = TkUtil.spToPixel(context, fontSizeSp).toInt()
    val spanSizeSpan = AbsoluteSizeSpan(spanSize)
    setSpan(spanSizeSpan, start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/**
 * With only start given, the color covers everything appended so far.
 */
fun SpannableStringBuilder.setForegroundColorSpan(color: TPColor, start: Int, end: Int = length) {
    setSpan(ForegroundColorSpan(color.value), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun SpannableStringBuilder.setIconicFontDrawableIcon(
    context: Context,
    iconWithColor: IconWithColor,
    sizeSp: Float,
    emojiHelper: EmojiHelperInterface,
    metaTextIconStartPosition: Int
) {
    setIconicFontDrawableIcon(
        context,
        iconWithColor.icon,
        iconWithColor.color,
        sizeSp,
        emojiHelper,
        metaTextIconStartPosition
    )
}

fun SpannableStringBuilder.setIconicFontDrawableIcon(
    context: Context,
    iconicsIcon: Icon,
    color: TPColor,
    sizeSp: Float,
    emojiHelper: EmojiHelperInterface,
    metaTextIconStartPosition: Int
) {
    val icon = IconWithColor(iconicsIcon, color).toDrawable(context)
    val baselineShiftDp = 2f
    // The padding is converted to pixels with the same sp conversion used for text sizes.
    icon.setIconPadding(TkUtil.spToPixel(context, baselineShiftDp).toInt())
    RendererUtil.INSTANCE.setDrawableIconSize(context, icon, sizeSp)
    // The second argument is computed from TPConfig.fontSizeList.value, so it changes with the
    // configured font size.
    val drawableSpan = emojiHelper.createEmojiImageSpan(
        icon, (TPConfig.fontSizeList.value / 100) * 0.17f - 0.14f
    )
    // The icon replaces the display of one character; if that index is not inside the text,
    // setSpan throws.
    this.setSpan(
        drawableSpan, metaTextIconStartPosition,
        metaTextIconStartPosition + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
}

fun SpannableStringBuilder.setSuperscriptSpanAdjuster(ratio: Double, start: Int) {
    val changer = SuperscriptSpanAdjuster(ratio)
    this.setSpan(changer, start, this.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}
