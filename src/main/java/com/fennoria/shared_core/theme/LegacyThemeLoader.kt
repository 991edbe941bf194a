/*
 * Overlays a Theme with values stored under an older scheme of one SharedPreferences key per
 * field, where each key is the field name with the theme's rawId appended.
 * loadLegacyPreferenceTheme reads each key in turn and passes the theme's current value as the
 * default, so a field keeps what it already held whenever its key is absent or cannot be read.
 * getColorFromSettings handles the parsing and fallback for each color.
 */
package com.fennoria.shared_core.theme

import android.content.SharedPreferences
import android.graphics.Color

import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme

import jp.quasatro.util.MyLog

object LegacyThemeLoader {
    /**
     * Returns defaultColor when the key is missing, when the stored value is not a String
     * (getString throws ClassCastException), or when Color.parseColor rejects the text with
     * IllegalArgumentException; it logs both failure cases before falling back.
     */
    private fun getColorFromSettings(pref: SharedPreferences, key: String, defaultColor: TPColor): TPColor {
        return try {
            val colorValue = pref.getString(key, null)
            if (colorValue == null) {
                defaultColor
            } else {
                TPColor(Color.parseColor(/* colorString = */ colorValue))
            }
        } catch (e: IllegalArgumentException) {
            MyLog.e(e)
            defaultColor
        } catch (e: ClassCastException) {
            MyLog.e(e)
            defaultColor
        }
    }

    /**
     * Call this after the theme's id and built-in colors are set, because the keys are built from
     * theme.id and every fallback is the value the theme already holds.
     */
    fun loadLegacyPreferenceTheme(theme: Theme) {
        val id = theme.id.rawId
        val pref = PrefUtil.getSharedPreferences()
        theme.bgGradDiffLevel = pref.getInt(/* key = */ "bgGradDiffLevel$id", /* defValue = */ theme.bgGradDiffLevel)
        theme.titleTextColor = getColorFromSettings(pref, "titleTextColor$id", theme.titleTextColor)
        theme.dateTextColor = getColorFromSettings(pref, "dateTextColor$id", theme.dateTextColor)
        theme.bodyTextColor = getColorFromSettings(pref, "bodyTextColor$id", theme.bodyTextColor)
        theme.mentionTextColor = getColorFromSettings(pref, "mentionTextColor$id", theme.mentionTextColor)
        theme.mytweetTextColor = getColorFromSettings(pref, "mytweetTextColor$id", theme.mytweetTextColor)
        theme.readTextColor = getColorFromSettings(pref, "readTextColor$id", theme.readTextColor)
        theme.urlColor = getColorFromSettings(pref, "urlColor$id", theme.urlColor)
        theme.bgColor = getColorFromSettings(pref, "bgColor$id", theme.bgColor)
        theme.bgMentionColor = getColorFromSettings(pref, "bgMentionColor$id", theme.bgMentionColor)
        theme.bgRtColor = getColorFromSettings(pref, "bgRtColor$id", theme.bgRtColor)
        theme.bgMyMessageColor = getColorFromSettings(pref, "bgMyMessageColor$id", theme.bgMyMessageColor)
        theme.bgOtherMessageColor = getColorFromSettings(pref, "bgOtherMessageColor$id", theme.bgOtherMessageColor)
        theme.cwButtonBgColor = getColorFromSettings(pref, "cwButtonBgColor$id", theme.cwButtonBgColor)
        theme.moreButtonBgColor = getColorFromSettings(pref, "moreButtonBgColor$id", theme.moreButtonBgColor)
        theme.tabColor = getColorFromSettings(pref, "tabColor$id", theme.tabColor)
        theme.actionBarColor = getColorFromSettings(pref, "actionBarColor$id", theme.actionBarColor)
        theme.statusBarColor = getColorFromSettings(pref, "statusBarColor$id", theme.statusBarColor)
        // Unlike the other fields, customBg does not fall back to the theme's current value: a
        // missing key gives true.
        theme.customBg = pref.getBoolean(/* key = */ "customBg$id", /* defValue = */ true)
    }
}
