/*
 * Converts a domain TPColor to a Compose Color built from its value.
 */
package com.fennoria.core_compose

import androidx.compose.ui.graphics.Color
import com.fennoria.domain.TPColor

val TPColor.toColor: Color
    get() = Color(value)
