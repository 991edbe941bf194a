/*
 * Models a menu entry's icon as one of five data class variants, each turning itself into a
 * Drawable for a Context, with an optional sub-icon shared through the base class. The sub-icon
 * settings change only through the chained subIcon calls, which mutate and return the same
 * instance. The Icon-based variants render through IconWithColor.toDrawable at their IconSize.
 */
package com.fennoria.icon_api

import com.atermenji.android.iconicdroid.icon.Icon
import android.content.Context
import android.graphics.drawable.Drawable
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor

/**
 * The sub-icon fields sit in the base body, not in a data class constructor, so the variants'
 * generated equals, hashCode, copy and toString ignore them, and a copy starts with the defaults.
 */
sealed class MenuIcon {
    var subIconUrl: String? = null
        private set
    var subIconDrawable: Drawable? = null
        private set
    var subIconRate: Float = 0.4f
        private set
    var subIconBackgroundColor: Int = 0
        private set

    /**
     * This sets only the url source, so an earlier drawable stays set. An omitted rate or
     * background falls back to 0.4f or 0, even if set before.
     */
    fun subIcon(subIconUrl: String?, subIconRate: Float = 0.4f, subIconBackgroundColor: Int = 0): MenuIcon {
        this.subIconUrl = subIconUrl
        this.subIconRate = subIconRate
        this.subIconBackgroundColor = subIconBackgroundColor
        return this
    }

    fun subIcon(subIconDrawable: Drawable?, subIconRate: Float = 0.4f, subIconBackgroundColor: Int = 0): MenuIcon {
        this.subIconDrawable = subIconDrawable
        this.subIconRate = subIconRate
        this.subIconBackgroundColor = subIconBackgroundColor
        return this
    }

    abstract fun toDrawable(context: Context): Drawable?

    data class DrawableResIcon(val drawableId: Int) : MenuIcon() {
        override fun toDrawable(context: Context): Drawable? = null
    }

    data class DrawableIcon(val drawable: Drawable?) : MenuIcon() {
        override fun toDrawable(context: Context): Drawable? = drawable
    }

    data class IconWithColorIcon(
        val iconWithColor: IconWithColor,
        val iconSizeDip: IconSize,
    ) : MenuIcon() {
        override fun toDrawable(context: Context): Drawable? {
            return iconWithColor.toDrawable(context, iconSizeDip)
        }
    }

    data class IconColorSizeIcon(
        val icon: Icon,
        val color: TPColor,
        val iconSizeDip: IconSize,
    ) : MenuIcon() {
        override fun toDrawable(context: Context): Drawable? {
            // Each call builds a fresh IconWithColor from the icon and colour.
            return IconWithColor(icon, color).toDrawable(context, iconSizeDip)
        }
    }

    data class IconUrl(
        val url: String,
        val rounded: Boolean,
        val iconSizeDip: IconSize,
    ) : MenuIcon() {
        override fun toDrawable(context: Context): Drawable? = null
    }
}
