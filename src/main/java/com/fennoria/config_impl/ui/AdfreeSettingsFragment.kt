/*
 * Builds the ad-related settings screen out of preference entries. Three clickable rows come
 * first: one opens a store listing, and the other two hand the click to the host activity's
 * adDelegate. In debug mode, a fourth row lets the user pick an ad type from a list. Each click
 * listener returns true, so the click counts as consumed.
 */
package com.fennoria.config_impl.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.preference.ListPreference
import androidx.preference.PreferenceScreen
import com.fennoria.config_impl.ConfigColor
import com.fennoria.config_impl.R
import com.fennoria.domain.FuncColor
import com.fennoria.domain.TPIcons
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import jp.quasatro.util.TkConfig
import jp.quasatro.util.adutil.AdUtil

class AdfreeSettingsFragment : ConfigFragmentBase() {

    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {
        // * Fennoria Premium
        root.addPreference(preferenceManager.createPreferenceScreen(activity).apply {
            setTitle(R.string.config_premium_title)
            setSummary(R.string.config_premium_summary)
            setIcon(this, TPIcons.cart.icon, ConfigColor.AD)
            setOnPreferenceClickListener {
                // ACTION_VIEW on an https store URL lets the system choose which app opens it; the
                // referrer query parameter goes along with the link.
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.fennoria.premium&referrer=tw"))
                startActivity(intent)
                // Returning true marks the click as handled.
                true
            }
        })

        // * 広告非表示(パック)
        root.addPreference(preferenceManager.createPreferenceScreen(activity).apply {
            setTitle(R.string.config_adfree_pack_title)
            setSummary(R.string.config_adfree_pack_summary)
            setIcon(this, TPIcons.cart.icon, ConfigColor.AD)
            // The host activity must be a ConfigActivity; any other activity type makes this cast
            // throw when the row is clicked.
            setOnPreferenceClickListener {
                (activity as ConfigActivity).adDelegate.onAdfreePackClicked(activity)
                true
            }
        })

        // * 広告非表示(PR)
        root.addPreference(preferenceManager.createPreferenceScreen(activity).apply {
            setTitle(R.string.config_adfree_pr_title)
            setSummary(R.string.config_adfree_pr_summary)
            setIcon(this, TPIcons.prTweet.icon, ConfigColor.AD)
            // This uses the same cast requirement as the pack row, but routes to the PR handler
            // instead.
            setOnPreferenceClickListener {
                (activity as ConfigActivity).adDelegate.onAdfreePRClicked(activity)
                true
            }
        })

        // * debug: ターゲット広告
        if (TkConfig.debugMode) {
            (ListPreference(activity)).apply {
                // The chosen value is persisted under this key.
                key = "DebugAdConfig"
                setTitle(R.string.config_debug_ads)

                // Labels and stored values come from one pair list, so entries and entryValues
                // stay index-aligned. "auto" is always the first choice and also the default.
                mutableListOf<Pair<String, String>>().apply {
                    add(getString(R.string.config_debug_ads_auto) to "auto")
                    // Adds one choice per AdType, in enum declaration order, after "auto". For
                    // example, with two types the list holds three entries, and "auto" sits at
                    // index 0.
                    AdUtil.AdType.values().forEach {
                        add(it.debugMenuName to it.debugPrefValue)
                    }
                }.let { displayValuePairs ->
                    val displays = displayValuePairs.map { it.first }.toTypedArray()
                    entries = displays
                    val values = displayValuePairs.map { it.second }.toTypedArray()
                    entryValues = values
                    // The default only takes effect when nothing is stored under "DebugAdConfig"
                    // yet.
                    setDefaultValue("auto")
                }
                setIcon(this, EntypoIcon.PICTURE, FuncColor.twiccaDebug)
                // The preference is added to the screen before the summary and change listener are
                // set up.
                root.addPreference(this)
                // This runs last, so the summary is set up on a preference whose entries, values
                // and default are already in place.
                mySetListPreferenceSummaryAndChangeListener(this)
            }
        }

    }
}
