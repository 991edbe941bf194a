package com.fennoria.core_compose

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier

/**
 * Clickable without the press ripple.
 */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)
