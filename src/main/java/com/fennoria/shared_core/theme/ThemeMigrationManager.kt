/*
 * Moves theme settings from the legacy per-key preferences into ThemePreference once, guarded by a
 * boolean flag in the shared preferences. migrateIfNeeded loads each main theme through
 * Theme.load, which still applies the legacy keys because the flag is false. It converts each
 * theme into a URL entry, saves all the entries together, and only then sets the flag.
 */
package com.fennoria.shared_core.theme

import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.Theme

import jp.quasatro.util.MyLogger

class ThemeMigrationManager {
    fun isMigrated(): Boolean {
        return PrefUtil.getSharedPreferences().getBoolean(PREF_KEY_MIGRATION_DONE, /* defValue = */ false)
    }

    fun migrateIfNeeded(logger: MyLogger) {
        if (isMigrated()) return
        logger.dd { "migrate start" }

        val themeUrlEntries = arrayListOf<ThemeUrlEntry>()

        // Load every main theme (including legacy preferences) and convert it to a URL
        ThemePreference.PREF_MAIN_THEME_NAMES.forEach { themeName ->
            val theme = Theme().apply { setIdByThemeName(themeName) }
            theme.load()
            logger.dd { "loaded: $theme" }
            val url = theme.toThemeUrl(logger)
            themeUrlEntries.add(ThemeUrlEntry(theme.id.themeName.rawValue, ThemeUrl(url)))
        }

        // The flag is written only after this call returns, so an exception while loading or
        // saving leaves isMigrated false and the whole migration runs again on the next call.
        ThemePreference(logger).saveAll(themeUrlEntries)

        // Mark the migration as done
        PrefUtil.getSharedPreferences().edit().let {
            it.putBoolean(PREF_KEY_MIGRATION_DONE, true)
            it.commit()
        }
        logger.dd { "migrate done" }
    }

    companion object {
        private const val PREF_KEY_MIGRATION_DONE = "theme_design_urls_migration_done"
    }
}
