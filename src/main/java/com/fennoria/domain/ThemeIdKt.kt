/*
 * Gives ThemeId.Dark's and ThemeId.Light's platform style ids as compile-time constants.
 */
package com.fennoria.domain

const val DARK_THEME_RAW_ID = android.R.style.Theme_Black
const val LIGHT_THEME_RAW_ID = android.R.style.Theme_Light
