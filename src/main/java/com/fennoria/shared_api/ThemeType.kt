package com.fennoria.shared_api

/**
 * Which activity theme family to apply; each has a light and a dark style.
 */
enum class ThemeType {
    Default,
    WithToolbar,
    WithToolbarConfig,
    NoToolbar,
}
