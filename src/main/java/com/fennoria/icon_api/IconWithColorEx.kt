/*
 * Converts an IconWithColor into an IconicFontDrawable. The dip overloads turn IconSize into pixels and
 * pass the result to the pixel overloads. The WithBounds variants also set bounds, so the drawable
 * can be drawn directly without a view sizing it first.
 */
package com.fennoria.icon_api

import com.atermenji.android.iconicdroid.IconicFontDrawable
import android.content.Context
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import jp.quasatro.util.TkUtil

/**
 * [IconWithColor] の拡張関数群
 *
 * - [IconicFontDrawable] への変換
 * - etc.
 */

fun IconWithColor.toDrawable(context: Context, sizeDip: IconSize = IconSize.DEFAULT_DIP): IconicFontDrawable {
    return toDrawable(context, sizeDip.toPixel(context))
}

fun IconWithColor.toDrawableWithBounds(
    context: Context,
    sizeDip: IconSize = IconSize.DEFAULT_DIP
): IconicFontDrawable {
    return toDrawableWithBounds(context, sizeDip.toPixel(context))
}

fun IconWithColor.toDrawable(context: Context, sizePx: Int): IconicFontDrawable {
    // Intrinsic width and height are both sizePx, so the result is square. There is a fixed 4dip
    // padding inside it.
    val drawable = IconicFontDrawable(context).apply {
        setIcon(this@toDrawable.icon)
        setIconColor(this@toDrawable.color.value)
        setIntrinsicHeight(sizePx)
        setIntrinsicWidth(sizePx)
        setIconPadding(TkUtil.dipToPixel(context, 4))
    }
    return drawable
}

fun IconWithColor.toDrawableWithBounds(context: Context, sizePx: Int): IconicFontDrawable {
    return toDrawable(context, sizePx).apply {
        // Bounds start at the origin and match the intrinsic size, for example 0,0,48,48 when
        // sizePx is 48.
        setBounds(0, 0, sizePx, sizePx)
    }
}
