/*
 * Base for settings pages that are built in code rather than from XML. onCreatePreferences creates
 * an empty screen, lets the subclass fill it through addPreferenceContents and installs it. Only
 * after that does it call addPreferenceDependencies, so subclasses work on the finished, installed
 * screen. The icon helpers turn an icon and a color into a drawable, and can overlay a Mastodon or
 * Misskey mark on it.
 */
package com.fennoria.config_impl.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPColor
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_core.ui.SubIconDrawable
import com.fennoria.shared_core.util.DrawableUtil
import com.atermenji.android.iconicdroid.icon.Icon
import java.util.UnknownFormatConversionException
import jp.quasatro.util.fixBounds

abstract class ConfigFragmentBase : PreferenceFragmentCompat() {
    /**
     * Loaded once, on first use, at size 36f. It may be null when there is no activity, and then
     * the plain icon is used.
     */
    private val mastodonMarkDrawable by lazy {
        DrawableUtil.loadMastodonDrawable(activity?.resources, 36f)
    }
    private val misskeyMarkDrawable by lazy {
        DrawableUtil.loadMisskeyDrawable(activity?.resources, 36f)
    }

    abstract fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen)
    open fun addPreferenceDependencies(activity: FragmentActivity, root: PreferenceScreen) {}

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // A detached fragment builds nothing.
        val activity = activity ?: return

        val screen = preferenceManager.createPreferenceScreen(activity)
        addPreferenceContents(activity, screen)
        preferenceScreen = screen

        // 依存関係の解決
        addPreferenceDependencies(activity, preferenceScreen)
    }

    fun setIcon(pref: Preference, iconType: Icon, iconColor: TPColor) {
        setIcon(pref, IconWithColor(iconType, iconColor))
    }

    fun setIconWithServiceIcon(pref: Preference, iconType: Icon, iconColor: TPColor, serviceType: ServiceType) {
        val activity = activity ?: return
        val iconDrawable = IconWithColor(iconType, iconColor).toDrawable(activity)
        iconDrawable.fixBounds()

        // Only Mastodon and Misskey get a service mark; Twitter, Taittsuu and Bluesky show the
        // plain icon.
        when (serviceType) {
            ServiceType.Twitter -> {
                pref.icon = iconDrawable
            }
            ServiceType.Mastodon -> {
                // The icon is combined with the service mark in a SubIconDrawable on a white
                // sub-icon background. If the mark could not be loaded, the plain icon is used
                // instead.
                pref.icon = mastodonMarkDrawable?.let {
                    SubIconDrawable(
                        iconDrawable,
                        it, 0.5f, true, TPColor.COLOR_WHITE_SUBICON_BG.value
                    )
                } ?: iconDrawable
            }
            ServiceType.Misskey -> {
                pref.icon = misskeyMarkDrawable?.let {
                    SubIconDrawable(
                        iconDrawable,
                        it, 0.5f, true, TPColor.COLOR_WHITE_SUBICON_BG.value
                    )
                } ?: iconDrawable
            }
            ServiceType.Taittsuu -> {
                pref.icon = iconDrawable
            }
            ServiceType.Bluesky -> {
                pref.icon = iconDrawable
            }
        }
    }

    /**
     * Does nothing when the fragment is detached, so the preference keeps whatever icon it had.
     */
    fun setIcon(pref: Preference, iconWithColor: IconWithColor) {
        val activity = activity ?: return
        pref.icon = iconWithColor.toDrawable(activity)
    }

    companion object {
        fun mySetListPreferenceSummary(
            pref: ListPreference,
            value: String,
        ) {
            // The first entry value equal to value supplies the summary; with no match, the
            // summary is cleared.
            val values = pref.entryValues
            val entries = pref.entries
            for (i in values.indices) {
                val entryValue = values[i]
                if (value == entryValue) {
                    // 一致
                    try {
                        pref.summary = entries[i]
                    } catch (e: UnknownFormatConversionException) {
                        // エントリに % を使用する場合
                        pref.summary = entries[i].toString().replace("%", "%%")
                    }
                    return
                }
            }

            pref.summary = ""
        }

        fun mySetListPreferenceSummaryAndChangeListener(pref: ListPreference) {
            val value = pref.value
            mySetListPreferenceSummary(pref, value)

            // Returning true lets the new value be saved; the summary is updated from newValue,
            // because pref.value still holds the old value here.
            pref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                // Summary設定
                ConfigFragmentBase.mySetListPreferenceSummary(pref, newValue as String)
                true
            }
        }
    }
}
