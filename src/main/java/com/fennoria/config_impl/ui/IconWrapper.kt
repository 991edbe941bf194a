/*
 * Two icon forms for settings rows: an Icon with a TPColor, or a drawable resource id.
 */
package com.fennoria.config_impl.ui

import com.atermenji.android.iconicdroid.icon.Icon
import com.fennoria.domain.TPColor

interface IconWrapper {
    data class ColoredIcon(val icon: Icon, val iconColor: TPColor) : IconWrapper
    data class DrawableIcon(val iconResId: Int) : IconWrapper
}
