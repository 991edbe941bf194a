/*
 * Pairs an icon with a TPColor; withColor returns a new pair, and the extension wraps any
 * IconSource directly.
 */
package com.fennoria.domain

import icon.IconSource

data class IconWithColor(
    val icon: IconSource,
    val color: TPColor = TPColor.ICON_DEFAULT_COLOR
) {
    fun withColor(newColor: TPColor): IconWithColor =
        IconWithColor(icon, newColor)

    fun defaultColor(): IconWithColor =
        withColor(TPColor.ICON_DEFAULT_COLOR)
}

fun IconSource.withColor(color: TPColor = TPColor.ICON_DEFAULT_COLOR): IconWithColor =
    IconWithColor(this, color)
