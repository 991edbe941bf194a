/*
 * Wraps a theme name; value equality lets ThemeId.fromThemeName compare names directly.
 */
package com.fennoria.domain

data class ThemeName(val rawValue:String) {
    override fun toString(): String = rawValue
}
