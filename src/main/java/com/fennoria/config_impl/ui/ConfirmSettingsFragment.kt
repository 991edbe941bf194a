/*
 * Builds the settings page that decides whether confirmation dialogs appear before retweet,
 * favorite or like, emoji reaction and image save. Titles, icons and some rows depend on the app
 * edition, which is read from the hosting ConfigActivity. Each switch's summary states the same
 * default that is passed to setDefaultValue, so the two calls must stay in step.
 */
package com.fennoria.config_impl.ui

import androidx.activity.ComponentActivity
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.fennoria.config_impl.ConfigColor
import com.fennoria.domain.R
import com.fennoria.domain.TPIcons
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.FavLikeSelector
import com.atermenji.android.iconicdroid.icon.EntypoIcon

class ConfirmSettingsFragment : ConfigFragmentBase() {

    /**
     * The summary reports the default value, not the switch's current state.
     */
    private fun SwitchPreferenceCompat.setSummaryForDefaultValue(defaultValue: Boolean) {
        if (defaultValue) setSummary(PublicResourceR.string.config_summary_default_on)
        else setSummary(PublicResourceR.string.config_summary_default_off)
    }

    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // ConfigActivity.
        val edition = (activity as ConfigActivity).edition

        val keyShowRtConfirmDialog = SwitchPreferenceCompat(activity).apply {
            key = TPConfig.showRtConfirmDialog.prefKey
            if (edition.isたいぺん()) {
                setTitle(PublicResourceR.string.config_show_rt_confirm_dialog_title_taittsuu)
            } else {
                setTitle(PublicResourceR.string.config_show_rt_confirm_dialog_title)
            }
            setSummaryForDefaultValue(TPConfig.showRtConfirmDialog.defaultValue)
            setIcon(this, TPIcons.viewRetweet.icon, ConfigColor.APP)
            // setDefaultValue only takes effect when nothing is stored yet under this key.
            setDefaultValue(TPConfig.showRtConfirmDialog.defaultValue)
        }
        root.addPreference(keyShowRtConfirmDialog)

        root.addPreference(keyShowRtConfirmDialog)

        val keyShowFavoriteConfirmDialog = SwitchPreferenceCompat(activity).apply {
            key = TPConfig.showFavoriteConfirmDialog.prefKey

            // The ぞーぺん edition shows favorite with a star. The たいぺん edition shows like with a
            // heart. Every other edition gets its title from FavLikeSelector and uses a heart
            // icon.
            if (edition.isぞーぺん()) {
                setTitle(PublicResourceR.string.menu_create_favorite_favorite_tw)
                setIcon(this, EntypoIcon.STAR, ConfigColor.APP)
            } else if (edition.isたいぺん()) {
                setTitle(PublicResourceR.string.menu_create_favorite_like)
                setIcon(this, EntypoIcon.HEART, ConfigColor.APP)
            } else {
                setTitle(FavLikeSelector.favOrLike(PublicResourceR.string.menu_create_favorite_favorite_tw))
                setIcon(this, EntypoIcon.HEART, ConfigColor.APP)
            }

            setSummaryForDefaultValue(TPConfig.showFavoriteConfirmDialog.defaultValue)
            setDefaultValue(TPConfig.showFavoriteConfirmDialog.defaultValue)
        }
        root.addPreference(keyShowFavoriteConfirmDialog)

        // The Full edition adds a row with only a summary text and no key, so it stores nothing.
        if (edition.isFull()) {
            root.addPreference(
                preferenceManager.createPreferenceScreen(activity).apply {
                    setSummary(PublicResourceR.string.config_confirm_settings_notice_about_another_account)
                }
            )
        }

        // Shown only in editions with fediverse support.
        if (edition.hasFediverseSupport) {
            val keyShow = SwitchPreferenceCompat(activity).apply {
                key = TPConfig.showEmojiReactionConfirmDialog.prefKey
                setTitle(PublicResourceR.string.menu_emoji_reaction)
                // This is Preference's own single-argument setIcon with a drawable resource, so no
                // ConfigColor tint is applied, unlike the other rows.
                setIcon(R.drawable.twemoji_1f603)
                setSummaryForDefaultValue(TPConfig.showEmojiReactionConfirmDialog.defaultValue)
                setDefaultValue(TPConfig.showEmojiReactionConfirmDialog.defaultValue)
            }
            root.addPreference(keyShow)
        }

        // Uses a literal key instead of a TPConfig entry, and hard-codes true both in the summary
        // and in the default value.
        val keyShow = SwitchPreferenceCompat(activity).apply {
            key = "ShowImageSaveConfirmDialog"
            setTitle(PublicResourceR.string.config_show_image_save_confirm_dialog_title)
            setSummaryForDefaultValue(true)
            setIcon(this, EntypoIcon.DOWNLOAD, ConfigColor.APP)
            setDefaultValue(true)
        }
        root.addPreference(keyShow)
    }
}
