/*
 * A debug settings page with two switches bound to TPConfig entries: a FennoRia2 UI mode and
 * dumping JSON to external storage. Labels are literal strings instead of resources, so they are
 * not translated.
 */
package com.fennoria.config_impl.ui

import androidx.activity.ComponentActivity
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.fennoria.domain.FuncColor
import com.fennoria.shared_core.TPConfig
import com.atermenji.android.iconicdroid.icon.EntypoIcon

internal class DebugSettingsFragment : ConfigFragmentBase() {
    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {
        root.addPreference(
            SwitchPreferenceCompat(activity).apply {
                // Key and default come from the same TPConfig entry, so the switch's initial state
                // matches the config default.
                key = TPConfig.enableDebugFennoRia2Mode.prefKey
                title = "FennoRia2 Mode"
                summary = "FennoRia2 UI Mode"
                setIcon(this, EntypoIcon.HOME, FuncColor.config)
                setDefaultValue(TPConfig.enableDebugFennoRia2Mode.defaultValue)
            }
        )
        root.addPreference(
            SwitchPreferenceCompat(activity).apply {
                key = TPConfig.enableDebugDump.prefKey
                title = "Dump JSON"
                summary = "Dump json data to external storage"
                // Uses a different FuncColor than the mode switch above, so the two rows are told
                // apart by icon color.
                setIcon(this, EntypoIcon.EXPORT, FuncColor.twiccaDebug)
                setDefaultValue(TPConfig.enableDebugDump.defaultValue)
            }
        )
    }
}
