/*
 * Pairs an icon with a TPColor; withColor returns a new pair, and the extension wraps any
 * Icon directly.
 */
package com.fennoria.domain

import com.atermenji.android.iconicdroid.icon.Icon

data class IconWithColor(
    val icon: Icon,
    val color: TPColor = TPColor.ICON_DEFAULT_COLOR
) {
    fun withColor(newColor: TPColor): IconWithColor =
        IconWithColor(icon, newColor)

    fun defaultColor(): IconWithColor =
        withColor(TPColor.ICON_DEFAULT_COLOR)
}

fun Icon.withColor(color: TPColor = TPColor.ICON_DEFAULT_COLOR): IconWithColor =
    IconWithColor(this, color)
