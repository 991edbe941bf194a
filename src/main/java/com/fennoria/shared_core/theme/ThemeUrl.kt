package com.fennoria.shared_core.theme

/**
 * A theme as a URL: the base theme and its customized colors as query parameters (see
 * ThemeUrlConverter). toString gives the URL itself.
 */
data class ThemeUrl(val rawValue: String) {
    override fun toString(): String = rawValue
}
