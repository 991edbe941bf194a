package com.fennoria.core.util

import android.content.Context
import com.atermenji.android.iconicdroid.icon.Icon
import com.fennoria.core.ui.adapter.CoreRendererDelegate
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_core.util.SpannableRange
import jp.quasatro.util.TkUtil

/**
 * Draws the range as an icon of the icon font, sized for text of sizeDp (with 2sp of padding
 * around the glyph), in place of the range's text. shiftYRatio moves it down by that part of its
 * height. emojiHelper is the one of the text the icon stands in; the icon itself needs none.
 */
@Suppress("UNUSED_PARAMETER")
fun SpannableRange.iconicFontDrawableIcon(
    context: Context,
    iconicFontIcon: Icon,
    color: TPColor,
    sizeDp: Float,
    emojiHelper: EmojiHelper,
    shiftYRatio: Float = 0.1f,
): SpannableRange {
    val drawable = IconWithColor(iconicFontIcon, color).toDrawable(context)
    drawable.setIconPadding(TkUtil.spToPixel(context, 2f).toInt())
    CoreRendererDelegate.setDrawableIconSize(context, drawable, sizeDp)
    return drawable(drawable, shiftYRatio)
}
