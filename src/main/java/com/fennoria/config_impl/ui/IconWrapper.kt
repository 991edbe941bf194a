/*
 * Two icon forms for settings rows: a d_2 icon with a TPColor, or a drawable resource id.
 */
package com.fennoria.config_impl.ui

import T4.d_2
import com.fennoria.domain.TPColor

interface IconWrapper {
    data class ColoredIcon(val icon: d_2, val iconColor: TPColor) : IconWrapper
    data class DrawableIcon(val iconResId: Int) : IconWrapper
}
