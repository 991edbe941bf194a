/*
 * Shows a theme picker and applies the chosen theme by storing its name in shared preferences and
 * restarting the main activity. Whether dark mode is active decides the preference key, the list
 * of themes and which name counts as current, so the light and dark choices are kept separately.
 * Each row loads its theme so that the icon and the left label can show that theme's action bar
 * color.
 */
package com.fennoria.main_usecase_impl.usecase

import android.annotation.SuppressLint
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain.ThemeId
import com.fennoria.domain.ThemeName
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.theme.ThemePreference
import com.fennoria.shared_core.theme.load
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import com.fennoria.public_resource.R as PublicResourceR

object ShowThemeSelectMenuPresenter {
    private fun selectTheme(
        logger: MyLogger,
        tpi: FennoRiaInterface,
        themeTitle: String,
        prefKeyName: String,
        newTheme: ThemeName,
    ) {
        logger.dd { "selected: $themeTitle" }
        val sharedPreferences = PrefUtil.sharedPreferences
        val editor = sharedPreferences.edit()
        editor.putString(prefKeyName, newTheme.rawValue)
        // commit() writes synchronously before the restart is started, which is why the
        // ApplySharedPref lint warning is suppressed on the caller.
        editor.commit()

        SharedUtil.doRestartFennoRiaActivity(tpi)
    }

    @SuppressLint("ApplySharedPref")
    fun showThemeSelectMenu(tp: FennoRiaInterface) {
        val logger = tp.logger
        // 選択メニューを表示
        val dialogBuilder = createIconAlertDialogBuilderFromIconProvider(tp)
        dialogBuilder.setTitle(PublicResourceR.string.theme)

        // ダークモードかどうかで設定キーとテーマ一覧を切り替える
        val (prefKeyName, themes, currentTheme) =
            if (TkUtil.isDarkModeConfiguration(tp)) {
                // The three values are chosen together, so a key is never paired with the other
                // mode's list or current name.
                Triple(
                    "DarkTheme",
                    ThemePreference.PREF_DARK_THEME_NAMES,
                    TPConfig(logger).darkThemeName,
                )
            } else {
                Triple(
                    "Theme",
                    ThemePreference.PREF_MAIN_THEME_NAMES,
                    TPConfig(logger).mainThemeName,
                )
            }

        for (themeName in themes) {
            var themeTitle =
                if (themeName == ThemePreference.DARK_THEME_NAME_SAME_AS_MAIN_THEME) {
                    // The special entry is titled from a string resource, while every other entry
                    // takes its title from ThemeId.
                    tp.getString(PublicResourceR.string.dark_theme_same_as_light_theme)
                } else {
                    ThemeId.fromThemeName(themeName).title
                }
            var iconId: Icon = EntypoIcon.STOP
            // Only the entry equal to the stored name gets the check icon and the "[CURRENT]"
            // suffix. The suffixed title is also what selectTheme logs.
            if (themeName == currentTheme) {
                // 現在のテーマ
                themeTitle = "$themeTitle [CURRENT]"
                iconId = TPIcons.checkIcon
            }
            // A fresh Theme is loaded for every entry only to read its action bar color for this
            // row.
            val theme = Theme()
            theme.setIdByThemeName(themeName)
            theme.load()
            val actionBarColor = theme.actionBarColor
            val menu =
                dialogBuilder.addMenu(
                    MenuIcon(
                        iconId,
                        actionBarColor,
                    ),
                    themeTitle,
                ) {
                    // The lambda captures this iteration's themeName and the key that was picked
                    // above.
                    selectTheme(logger, tp, themeTitle, prefKeyName, themeName)
                }
            menu.setLeftColorLabel(actionBarColor.or(TPColor(actionBarColor.value + 1)))
        }
        dialogBuilder.create().show()
    }
}
