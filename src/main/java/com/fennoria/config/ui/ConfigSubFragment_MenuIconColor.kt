/*
 * Builds a settings page with one entry per menu function (six in all), each showing its icon
 * tinted with that function's current color. Tapping an entry opens an icon dialog offering
 * "default" plus every label color. Picking one saves the choice under the entry's preference key,
 * or clears that key for default, and re-tints the entry's icon straight away.
 */
package com.fennoria.config.ui

import android.app.Activity
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.fennoria.common.util.PrefUtil
import com.fennoria.config.R
import com.fennoria.domain.FuncColor
import com.fennoria.domain.LabelColor
import com.fennoria.domain.TPColor
import com.fennoria.icon_api.IconType
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.MenuIconKind

class ConfigSubFragment_MenuIconColor : ConfigFragmentBase() {
    /**
     * Each call passes the color currently in effect, used only for the initial icon tint, and a
     * separate default color, which the dialog's reset item shows and applies.
     */
    override fun addPreferenceContents(activity: Activity, root: PreferenceScreen) {
        root.addPreference(
            createMenuIconConfigPreferenceScreen(
                R.string.config_menu_icon_color_twact,
                MenuIcon.REPLY,
                FuncColor.twitterAction,
                "FuncColorTwact",
                FuncColor.DEFAULT_TWITTER_ACTION
            )
        )
        root.addPreference(
            createMenuIconConfigPreferenceScreen(
                R.string.config_menu_icon_color_twact_delete,
                MenuIcon.TRASH,
                FuncColor.twitterActionDelete,
                "FuncColorTwactDelete",
                FuncColor.DEFAULT_TWITTER_ACTION_DELETE
            )
        )
        root.addPreference(
            createMenuIconConfigPreferenceScreen(
                R.string.config_menu_icon_color_view,
                MenuIcon.PICTURE,
                FuncColor.view,
                "FuncColorView",
                FuncColor.DEFAULT_VIEW
            )
        )
        root.addPreference(
            createMenuIconConfigPreferenceScreen(
                R.string.config_menu_icon_color_share,
                MenuIcon.GLOBE,
                FuncColor.share,
                "FuncColorShare",
                FuncColor.DEFAULT_SHARE
            )
        )
        run {
            // 設定
            root.addPreference(
                createMenuIconConfigPreferenceScreen(
                    R.string.config_menu_icon_color_config,
                    MenuIcon.COG,
                    FuncColor.config,
                    "FuncColorConfig",
                    FuncColor.DEFAULT_CONFIG
                )
            )
        }

        root.addPreference(
            createMenuIconConfigPreferenceScreen(
                R.string.config_menu_icon_color_streaming,
                MenuIcon.RSS,
                FuncColor.streaming,
                "FuncColorStreaming",
                FuncColor.DEFAULT_STREAMING
            )
        )
    }

    /**
     * The returned screen has no child preferences; it acts as a clickable row whose icon
     * mySetIcon recolors each time a choice is made.
     */
    private fun createMenuIconConfigPreferenceScreen(
        titleId: Int,
        iconType: IconType,
        color: TPColor,
        prefKey: String,
        defaultColor: TPColor
    ): Preference {
        val activity = activity
        val screen = preferenceManager.createPreferenceScreen(activity)
        screen.setTitle(titleId)
        mySetIcon(screen, iconType, color)
        // The listener returns true, so the click counts as handled once the dialog is shown.
        screen.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                showMenuIconColorSettingDialog(titleId, prefKey, defaultColor, iconType, screen)
                return true
            }
        }
        return screen
    }

    /**
     * A null color removes the key rather than storing a value, so no stored value remains for
     * that function.
     */
    private fun saveColor(prefKey: String, color: TPColor?) {
        // Unlike the dialog, which returns quietly when the activity is gone, this throws if no
        // preferences are available.
        val pref = PrefUtil.getSharedPreferences(activity)
            ?: throw NullPointerException()
        val editor = pref.edit()
        if (color == null) {
            editor.remove(prefKey)
        } else {
            var value = color.value
            // Only this one color is shifted: a color with value 5 would be stored as 6. Every
            // other color is stored unchanged.
            if (color == LabelColor.LABEL_COLOR_NONE) {
                // LABEL_COLOR_NONE の場合は値を 1 加算して保存する
                value = color.value + 1
            }
            editor.putInt(prefKey, value)
        }
        editor.apply()
    }

    private fun showMenuIconColorSettingDialog(titleId: Int, prefKey: String, color: TPColor, iconType: IconType, screen: PreferenceScreen) {
        // If the fragment has been detached, no dialog is shown.
        val activity = activity ?: return
        val builder = iconProvider.createIconAlertDialogBuilder(activity)
        builder.setTitle(getString(titleId))
        // The color parameter here is the function's default color, so after a reset the icon
        // matches the color in effect with no stored key.
        builder.addMenu(R.string.default_color, MenuIcon.BACK, color) {
            saveColor(prefKey, null)
            mySetIcon(screen, iconType, color)
        }
        // Each label color becomes one STOP-icon item tinted in that color; picking it both saves
        // the color and updates the icon.
        for (info in LabelColor.allColorInfo) {
            builder.addMenu(getString(info.defaultLabelNameId), MenuIconKind.STOP, info.defaultColor) {
                saveColor(prefKey, info.defaultColor)
                mySetIcon(screen, iconType, info.defaultColor)
            }
        }
        builder.create().show()
    }
}
