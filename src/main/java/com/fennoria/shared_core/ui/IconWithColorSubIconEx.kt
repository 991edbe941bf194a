/*
 * Extension functions on IconWithColor that build a drawable from the icon and a sub icon, both
 * rendered at the same pixel size and combined in SubIconDrawable. The Twitter variants use
 * TPIcons.twitter as the sub icon, and one of them adds it only under an edition or config
 * condition.
 */
package com.fennoria.shared_core.ui

import android.content.Context
import android.graphics.drawable.Drawable

import com.fennoria.domain.EditionType
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.shared_core.TPConfig

fun IconWithColor.withSubIconDrawable(context: Context, subIcon: IconWithColor, sizeDip: IconSize = IconSize.DEFAULT_DIP): Drawable {
    // The size in dip is converted once, so the main icon and the sub icon share one pixel size.
    val sizePx = sizeDip.toPixel(context)
    return SubIconDrawable(
        this.toDrawableWithBounds(context, sizePx),
        subIcon.toDrawableWithBounds(context, sizePx)
    )
}

fun IconWithColor.withTwitterIcon(context: Context): Drawable {
    return withSubIconDrawable(context, TPIcons.twitter)
}

fun IconWithColor.withTwitterIconIfついぺんリサーチ(context: Context, editionType: EditionType): Drawable {
    // The Twitter sub icon is added when the edition is ついぺんリサーチ or the
    // useOfficialAppForTweetOperation flag is set. Otherwise the plain icon is returned at the
    // default size of toDrawableWithBounds.
    return if (editionType.isついぺんリサーチ() || TPConfig.useOfficialAppForTweetOperation.value) {
        this.withTwitterIcon(context)
    } else {
        this.toDrawableWithBounds(context)
    }
}
