/*
 * Top-level factories, compiled into the JVM class MenuIconKt, let callers write MenuIcon(...)
 * like a constructor. Each overload picks a variant by its argument types and passes the values on
 * unchanged.
 */
@file:JvmName("MenuIconKt")

package com.fennoria.icon_api

import com.atermenji.android.iconicdroid.icon.Icon
import android.graphics.drawable.Drawable
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor

fun MenuIcon(drawableId: Int): MenuIcon {
    return MenuIcon.DrawableResIcon(drawableId)
}

fun MenuIcon(drawable: Drawable?): MenuIcon {
    return MenuIcon.DrawableIcon(drawable)
}

fun MenuIcon(
    iconWithColor: IconWithColor,
    iconSizeDip: IconSize = IconSize.DEFAULT_DIP,
): MenuIcon {
    return MenuIcon.IconWithColorIcon(iconWithColor, iconSizeDip)
}

/**
 * MenuIcon(icon) fills in the default colour and size, so it equals, by data class equality, an
 * icon built with those defaults spelled out.
 */
fun MenuIcon(
    icon: Icon,
    color: TPColor = TPColor.ICON_DEFAULT_COLOR,
    iconSizeDip: IconSize = IconSize.DEFAULT_DIP,
): MenuIcon {
    return MenuIcon.IconColorSizeIcon(icon, color, iconSizeDip)
}

fun MenuIcon(url: String, rounded: Boolean = false, iconSizeDip: IconSize = IconSize.DEFAULT_DIP): MenuIcon {
    return MenuIcon.IconUrl(url, rounded, iconSizeDip)
}
