/*
 * Builds six preference screens, each setting the color of one group of menu icons. Each screen
 * shows its icon and opens an icon dialog with a reset entry, followed by one entry per color box
 * in ColorLabel.allColorBoxes. A choice is written as an int under the group's key, or the key is
 * removed for the default. The same screen's icon is then redrawn in the new color.
 */
package com.fennoria.config_impl.ui

import androidx.activity.ComponentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.fennoria.common.util.PrefUtil
import com.atermenji.android.iconicdroid.icon.Icon
import com.fennoria.config_impl.R
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider

class MenuIconColorFragment : ConfigFragmentBase() {

    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {

        // The screens are collected first and then added in list order, which fixes the order in
        // which they appear.
        val prefList: MutableList<Preference> = ArrayList()

        // アクション（リプライ、リツイート、いいね）
        val prefTwact = createMenuIconConfigPreferenceScreen(
            R.string.config_menu_icon_color_twact,
            TPIcons.reply,
            "FuncColorTwact",
            FuncColor.DEFAULT_TWITTER_ACTION
        )

        prefList.add(prefTwact)


        // アクション（消す）
        prefList.add(
            createMenuIconConfigPreferenceScreen(
                R.string.config_menu_icon_color_twact_delete,
                TPIcons.delete,
                "FuncColorTwactDelete",
                FuncColor.DEFAULT_TWITTER_ACTION_DELETE
            )
        )

        // 表示
        prefList.add(
            createMenuIconConfigPreferenceScreen(
                R.string.config_menu_icon_color_view,
                TPIcons.picture,
                "FuncColorView",
                FuncColor.DEFAULT_VIEW
            )
        )

        // シェア
        prefList.add(
            createMenuIconConfigPreferenceScreen(
                R.string.config_menu_icon_color_share,
                TPIcons.shareWithBrowser,
                "FuncColorShare",
                FuncColor.DEFAULT_SHARE
            )
        )

        // 設定
        prefList.add(
            createMenuIconConfigPreferenceScreen(
                R.string.config_menu_icon_color_config,
                TPIcons.config,
                "FuncColorConfig",
                FuncColor.DEFAULT_CONFIG
            )
        )

        // 通知
        prefList.add(
            createMenuIconConfigPreferenceScreen(
                R.string.config_menu_icon_color_streaming,
                TPIcons.notification,
                "FuncColorStreaming",
                FuncColor.DEFAULT_STREAMING
            )
        )
        for (pref in prefList) {
            root.addPreference(pref)
        }
    }

    // メニューアイコンのPreferenceScreen生成
    private fun createMenuIconConfigPreferenceScreen(
        titleResId: Int,
        icon: IconWithColor,
        pref: String,
        funcColor: TPColor
    ): Preference {
        // The screen starts with the icon and color carried by the given IconWithColor; the key
        // and the default color are used only once the dialog is opened.
        val menuIcon = icon.icon
        val menuColor = icon.color

        val preference: PreferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
        preference.setTitle(titleResId)
        setIcon(preference, menuIcon, menuColor)
        // The listener captures this screen, so the dialog redraws the icon of the entry that was
        // tapped.
        preference.onPreferenceClickListener = Preference.OnPreferenceClickListener { _: Preference? ->
            showMenuIconColorSettingDialog(titleResId, pref, funcColor, menuIcon, preference)
            true
        }
        return preference
    }

    /**
     * A null color removes the key, so a missing key means the group's default color; any other
     * color is stored under the key as an int.
     */
    private fun saveColor(pref: String, color: TPColor?) {
        val sp = PrefUtil.getSharedPreferences(activity)
        val editor = sp!!.edit()
        if (color == null) {
            // 削除＝デフォルト色として描画する
            editor.remove(pref)
        } else {
            // The increment is made on a copy of the passed color's value before it is stored.
            var value = color.value
            // Only the none label is shifted; every other color is stored with its own value.
            if (color == ColorLabel.LABEL_COLOR_NONE) {
                // 「なし」はそのまま保存せず値を1加算する
                value = color.value + 1
            }
            editor.putInt(pref, value)
        }
        editor.apply()
    }

    private fun showMenuIconColorSettingDialog(
        titleResId: Int,
        key: String,
        defaultColor: TPColor,
        menuIcon: Icon,
        preferenceScreen: PreferenceScreen
    ) {
        // Returns without a dialog when the fragment is no longer attached to an activity.
        val activity = activity ?: return
        val b = createIconAlertDialogBuilderFromIconProvider(activity)
        b.setTitle(getString(titleResId))

        // デフォルトに設定
        b.addMenu(
            MenuIcon(TPIcons.reset.icon, defaultColor),
            R.string.default_color
        ) {
            // The reset entry, drawn with the reset icon in the group's default color, removes the
            // saved value and redraws the screen in that default.
            saveColor(key, null)
            setIcon(preferenceScreen, menuIcon, defaultColor)
        }
        // Each color box adds one entry, and its label comes from getBoxName, which is given the
        // shared preferences.
        for (colorInfo in ColorLabel.allColorBoxes) {
            // アイコン付き色・テキストで選択
            val labelText = colorInfo.getBoxName(activity, PrefUtil.sharedPreferences)
            b.addMenu(
                MenuIcon(TPIcons.colorSampleIcon, colorInfo.color),
                labelText
            ) {
                // 色が変わったのでPreferenceScreenを再設定
                saveColor(key, colorInfo.color)
                setIcon(preferenceScreen, menuIcon, colorInfo.color)
            }
        }
        b.create().show()
    }
}
