package com.fennoria.core.usecase

import android.content.Context
import com.fennoria.common.util.PrefUtil
import com.fennoria.shared_core.theme.ThemePreference
import com.fennoria.shared_core.theme.ThemeUrl
import com.fennoria.shared_core.theme.toTheme
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

/**
 * Takes in a design URL (a theme name and its colors): the colors replace those stored for that
 * theme, and the theme becomes the one in use — the dark-mode theme when dark mode is on and the
 * theme is a dark one, else the main theme. The screen must be restarted to show it.
 */
class DesignUrlDelegate(
    private val logger: MyLogger,
    private val context: Context,
) {
    fun importDesign(url: String) {
        // An unknown theme name in the URL throws IllegalStateException here, before anything is
        // stored.
        val theme = ThemeUrl(url).toTheme(logger)
        ThemePreference(logger).save(theme)

        val prefKeyName = if (TkUtil.isDarkModeConfiguration(context) && !theme.id.isLightTheme) {
            "DarkTheme"
        } else {
            "Theme"
        }
        logger.dd { "import: ${theme.id.themeName.rawValue} -> [$prefKeyName]" }
        PrefUtil.getSharedPreferences().edit()
            .putString(prefKeyName, theme.id.themeName.rawValue)
            .commit()
    }
}
