package com.fennoria.core_compose

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import com.fennoria.domain.Theme

/**
 * The Material 3 colours for Compose screens drawn in this theme: the light or dark scheme by the
 * theme's id, with the theme's bar, background and text colours. Read each time, so it follows
 * the theme's current values.
 */
val Theme.myComposeTheme: ColorScheme
    get() = if (isLightTheme) {
        lightColorScheme(
            primary = actionBarColor.toColor,
            background = bgColor.toColor,
            onBackground = bodyTextColor.toColor,
            surface = bgColor.toColor,
            onSurface = bodyTextColor.toColor,
        )
    } else {
        darkColorScheme(
            primary = actionBarColor.toColor,
            background = bgColor.toColor,
            onBackground = bodyTextColor.toColor,
            surface = bgColor.toColor,
            onSurface = bodyTextColor.toColor,
        )
    }
