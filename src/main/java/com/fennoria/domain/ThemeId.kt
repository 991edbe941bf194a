/*
 * Lists themes, each with a numeric id, light or dark flag, ThemeName and display title;
 * fromThemeName finds a theme by name and toString yields the id.
 */
package com.fennoria.domain

/**
 * Light and Dark take Android platform style ids, and the others use small fixed numbers. The (L)
 * or (D) suffix in each title matches isLightTheme.
 */
enum class ThemeId(val rawId: Int, val isLightTheme: Boolean, val themeName: ThemeName, val title: String) {
    Light(android.R.style.Theme_Light, true, ThemeName("Light"), "Light"),
    Dark(android.R.style.Theme_Black, false, ThemeName("Black"), "Dark"),
    Paris(100, false, ThemeName("Paris"), "Paris(D)"),
    Green(110, false, ThemeName("Green"), "Green(D)"),
    Sakura(200, true, ThemeName("Sakura"), "Sakura(L)"),
    Char(120, false, ThemeName("Char"), "Char(D)"),
    ResearchGreen(300, true, ThemeName("ResearchGreen"), "ResearchGreen(L)"),
    CoralPink(301, true, ThemeName("CoralPink"), "CoralPink(L)"),
    CafeLatte(302, true, ThemeName("CafeLatte"), "CafeLatte(L)"),
    Mammoth(303, true, ThemeName("Mammoth"), "Mammoth(L)"),
    Tai(400, true, ThemeName("Tai"), "Tai(L)");

    override fun toString(): String = rawId.toString()

    companion object {
        // Matches on themeName, not title. Dark's name is "Black", so ThemeName("Dark") falls back
        // to Light, as does any unknown name.
        fun fromThemeName(themeName: ThemeName): ThemeId {
            val findResult = entries.find { it.themeName == themeName }
            return findResult?: Light
        }
    }
}
