/*
 * Builds a preference screen in code and keeps list summaries in step with their values.
 * onCreatePreferences injects dependencies and then, only while attached to an activity, creates
 * an empty PreferenceScreen, has the subclass fill it through addPreferenceContents, and installs
 * it. The icon helpers turn an icon-and-color pair into a drawable for a preference and do nothing
 * without an activity. The companion helpers show the entry label matching a ListPreference's
 * value as its summary.
 */
package com.fennoria.config.ui

import android.app.Activity
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.fennoria.common.AppInjector
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.IconProvider
import f.c.a.a.c.d_2
import java.util.UnknownFormatConversionException

abstract class ConfigFragmentBase : PreferenceFragmentCompat() {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var iconProvider: IconProvider

    fun mySetIcon(pref: Preference, iconWithColor: IconWithColor) {
        activity?.let { pref.icon = iconWithColor.toDrawable(it) }
    }

    fun mySetIcon(pref: Preference, iconType: d_2, iconColor: TPColor) {
        activity?.let { pref.icon = IconWithColor(iconType, iconColor).toDrawable(it) }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Injection runs before the screen is built, so addPreferenceContents can already use
        // injected fields.
        AppInjector.inject(this, activity, ConfigFragmentBase::class.java)

        activity?.let {
            val screen = preferenceManager.createPreferenceScreen(it)
            addPreferenceContents(it, screen)
            setPreferenceScreen(screen)
        }
    }

    abstract fun addPreferenceContents(activity: Activity, screen: PreferenceScreen)

    companion object {
        fun mySetListPreferenceSummary(
            pref: ListPreference,
            value: String,
        ) {
            // entryValues and entries are read as parallel arrays: with values ["0","1"], entries
            // ["Off","On"] and value "1", the summary becomes "On".
            val values = pref.entryValues
            val entries = pref.entries
            for (i in values.indices) {
                val entryValue = values[i]
                if (value == entryValue) {
                    // 一致
                    try {
                        pref.summary = entries[i]
                        pref.notifyChanged()
                    } catch (e: UnknownFormatConversionException) {
                        // エントリに % を使用する場合
                        pref.summary = entries[i].toString().replace("%", "%%")
                        pref.notifyChanged()
                    }
                    return
                }
            }

            // Reached only when no entry value matches, so the summary is cleared.
            pref.summary = ""
        }

        fun mySetListPreferenceSummaryAndChangeListener(pref: ListPreference) {
            val value = pref.value
            mySetListPreferenceSummary(pref, value)

            // The listener runs before the new value is stored, so the summary uses newValue;
            // returning true lets the change be saved.
            pref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                // Summary設定
                ConfigFragmentBase.mySetListPreferenceSummary(pref, newValue as String)
                true
            }
        }
    }
}
