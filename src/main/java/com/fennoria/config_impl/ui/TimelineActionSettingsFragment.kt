/*
 * Builds the timeline action settings screen. It has a category for the four tap-extension slots,
 * shown through a Compose preview, then volume-key, pull-to-refresh, trigger-distance and
 * pinch-zoom preferences. Each tap slot stores a TapExAction rawValue as an Int in the shared
 * preferences under keys such as "TapExActionLeft", and tapExItems maps each action to a label and
 * an icon. Tapping a slot in the preview opens showTapExDialog. Its item callbacks save the choice
 * and then call setTapExSummary, which rebuilds all four preview texts in tapExScreenUIState. When
 * edition.isたいぺん() is true, the tap category gets no preview and is disabled, and most other
 * preferences are disabled or left out.
 */
package com.fennoria.config_impl.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat

import androidx.activity.ComponentActivity
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon

import com.fennoria.common.CommonResources
import com.fennoria.common.VolumeKeyFunction
import com.fennoria.common.util.PrefUtil
import com.fennoria.config_impl.ConfigColor
import com.fennoria.config_impl.ui.tl_tap_ex.TLTapExScreen
import com.fennoria.config_impl.ui.tl_tap_ex.TLTapExScreenUIState
import com.fennoria.core.R as CoreResources
import com.fennoria.core.util.TapExUtil
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TapExAction
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.TPImageUtil

import kotlinx.coroutines.flow.MutableStateFlow

import org.koin.core.component.KoinComponent

class TimelineActionSettingsFragment : ConfigFragmentBase(), KoinComponent {

    /**
     * Lazy because the hosting activity is only available once the fragment is attached, and it
     * must be a ConfigActivity or the cast throws ClassCastException.
     */
    private val edition by lazy {
        (activity as ConfigActivity).edition
    }

    /**
     * Starts from the stored actions of all four slots. getString and the preference reads need an
     * attached fragment, so the first access must happen after attach. setTapExSummary replaces
     * its value after every choice, and TLTapExScreen observes it.
     */
    private val tapExScreenUIState by lazy {
        MutableStateFlow(
            TLTapExScreenUIState(
                actionLeft = getTapExPreviewText("TapExActionLeft"),
                actionLeftLong = getTapExPreviewText("TapExActionLeftLong"),
                actionRight = getTapExPreviewText("TapExActionRight"),
                actionRightLong = getTapExPreviewText("TapExActionRightLong"),
            )
        )
    }

    /**
     * One selectable tap action. The icon comes from iconWithColor when it is non-null. Otherwise
     * it comes from drawableResId, whose default of -1 is no real resource, so any entry with a
     * null iconWithColor must pass one.
     */
    data class TapExItem(
        @StringRes val textId: Int,
        val action: TapExAction,
        val iconWithColor: IconWithColor?,
        @DrawableRes val drawableResId: Int = -1,
    )

    /**
     * Shared fallback. It is the first dialog entry, and getTapExFunctionName uses its label
     * whenever a stored value matches no item.
     */
    private val tlExItemNone = TapExItem(
        PublicResourceIds.string.menu_no_tap_ex_action,
        TapExAction.NONE,
        TPIcons.review
    )

    private val tapExItems: Array<TapExItem> by lazy {
        /**
         * Array order is the order of the dialog rows. The quote and favorite entries switch label
         * and icon on edition.hasTwitterSupport, but both keep the same actions, UNOFFICIAL_RT and
         * CREATE_FAVORITE.
         */
        arrayOf(
            tlExItemNone,
            TapExItem(
                PublicResourceIds.string.menu_reply,
                TapExAction.REPLY,
                TPIcons.reply
            ),
            TapExItem(
                PublicResourceIds.string.menu_rt,
                TapExAction.RETWEET,
                TPIcons.retweet
            ),
            if (edition.hasTwitterSupport)
                TapExItem(
                    PublicResourceIds.string.menu_quote_tweet,
                    TapExAction.UNOFFICIAL_RT,
                    TPIcons.retweet
                )
            else
                TapExItem(
                    PublicResourceIds.string.menu_quote,
                    TapExAction.UNOFFICIAL_RT,
                    TPIcons.quote
                ),
            if (edition.hasTwitterSupport)
                TapExItem(
                    FavLikeSelector.favOrLike(PublicResourceIds.string.menu_create_favorite_favorite),
                    TapExAction.CREATE_FAVORITE,
                    FavLikeSelector.getAddLikeIcon()
                )
            else
                TapExItem(
                    PublicResourceIds.string.menu_create_favorite_favorite,
                    TapExAction.CREATE_FAVORITE,
                    TPIcons.addFavorite
                ),
            TapExItem(
                PublicResourceIds.string.menu_emoji_reaction,
                TapExAction.ADD_EMOJI_REACTION,
                null,
                TPIcons.emojiReactionDrawableRes
            ),
            TapExItem(
                PublicResourceIds.string.menu_add_bookmark_or_clip,
                TapExAction.ADD_BOOKMARK,
                TPIcons.addBookmark
            ),
            TapExItem(
                PublicResourceIds.string.menu_show_profile,
                TapExAction.SHOW_PROFILE,
                TPIcons.profile
            ),
            TapExItem(
                PublicResourceIds.string.menu_show_timeline,
                TapExAction.SHOW_TIMELINE,
                TPIcons.homeTab
            ),
            TapExItem(
                PublicResourceIds.string.menu_set_color_label_short,
                TapExAction.SET_COLOR_LABEL,
                TPIcons.setColorLabel
            ),
            TapExItem(
                PublicResourceIds.string.menu_share_tweet,
                TapExAction.SHARE_TWEET,
                TPIcons.shareWithOtherApps
            ),
            TapExItem(
                PublicResourceIds.string.menu_show_conversation,
                TapExAction.SHOW_CONVERSATION,
                TPIcons.conversation
            ),
            TapExItem(
                PublicResourceIds.string.menu_search_around_tweets,
                TapExAction.SEARCH_AROUND_TWEETS,
                TPIcons.searchAroundTweets
            ),
            TapExItem(
                PublicResourceIds.string.menu_open_with_official_app,
                TapExAction.OPEN_OFFICIAL_APP,
                TPIcons.twitter
            ),
            TapExItem(
                PublicResourceIds.string.browser_open_browser_button,
                TapExAction.OPEN_BROWSER,
                TPIcons.shareWithBrowser
            ),
            TapExItem(
                PublicResourceIds.string.browser_url_confirm_copy,
                TapExAction.COPY,
                TPIcons.copy
            ),
            TapExItem(
                PublicResourceIds.string.menu_translate,
                TapExAction.TRANSLATE,
                null,
                CoreResources.drawable.ic_g_translate_4285f4_36dp,
            ),
        )
    }

    private fun getTapExFunctionName(prefKey: String): String {
        val prefer = PrefUtil.getSharedPreferences()
        // A slot that was never saved reads as NONE.rawValue, so it shows the "no action" label.
        val curActionValue = prefer.getInt(prefKey, TapExAction.NONE.rawValue)
        val curAction = TapExAction.fromInt(curActionValue)
        // Takes the first item whose action equals the stored one. If the value maps to an action
        // with no entry, found is null.
        val found = tapExItems.find { it.action == curAction }
        val text = getString((found ?: tlExItemNone).textId)
        return SSUtil.replaceToMastodonIfZonePane(requireContext(), text, edition)
    }

    private fun getTapExPreviewText(prefKey: String): String {
        val actionTitle = getTapExTitleByPrefKey(prefKey)
        val functionName = getTapExFunctionName(prefKey)
        // Joins title and action name over two lines, for example "(<left title>)\n<action
        // label>", which is the text each preview cell shows.
        return "($actionTitle)\n$functionName"
    }

    /**
     * Any key other than the four slot keys yields an empty string. getTapExTitleByPrefKey below
     * follows the same rule.
     */
    private fun getTapExSummaryByPrefKey(prefKey: String): String {
        return when (prefKey) {
            "TapExActionLeft" ->
                getString(PublicResourceIds.string.config_tap_ex_action_left_summary)
            "TapExActionLeftLong" ->
                getString(PublicResourceIds.string.config_tap_ex_action_left_long_summary)
            "TapExActionRight" ->
                getString(PublicResourceIds.string.config_tap_ex_action_right_summary)
            "TapExActionRightLong" ->
                getString(PublicResourceIds.string.config_tap_ex_action_right_long_summary)
            else -> ""
        }
    }

    private fun getTapExTitleByPrefKey(prefKey: String): String {
        return when (prefKey) {
            "TapExActionLeft" ->
                getString(PublicResourceIds.string.config_tap_ex_action_left)
            "TapExActionLeftLong" ->
                getString(PublicResourceIds.string.config_tap_ex_action_left_long)
            "TapExActionRight" ->
                getString(PublicResourceIds.string.config_tap_ex_action_right)
            "TapExActionRightLong" ->
                getString(PublicResourceIds.string.config_tap_ex_action_right_long)
            else -> ""
        }
    }

    /**
     * TapExActionをSharedPreferencesに保存のみ
     *
     * @param prefKey プリファレンスキー
     * @param action アクション
     */
    private fun saveAction(prefKey: String, action: TapExAction) {
        val prefer = PrefUtil.getSharedPreferences()
        val e = prefer.edit()
        e.putInt(prefKey, action.rawValue)
        e.apply()
    }

    /**
     * タップ拡張のサマリーを設定内容で更新
     *
     * @param preference プリファレンス
     * @param prefKey プリファレンスキー
     */
    private fun setTapExSummary(preference: PreferenceScreen?, prefKey: String) {
        // With a null preference, only the shared preview state is refreshed, not a summary.
        if (preference != null) {
            //値の設定
            val texExSummaryText = SSUtil.replaceToMastodonIfZonePane(
                requireContext(),
                getTapExSummaryByPrefKey(prefKey),
                edition
            )
            val texExFunctionName = getTapExFunctionName(prefKey)
            // Produces "<slot summary>\n[<action label>]", putting the current choice in brackets
            // below the fixed description.
            preference.summary = "$texExSummaryText\n[$texExFunctionName]"
        }
        // Rebuilds all four slots, not only prefKey, by reading each one back from the
        // preferences. It must therefore run after saveAction.
        tapExScreenUIState.value = tapExScreenUIState.value.copy(
            actionLeft = getTapExPreviewText("TapExActionLeft"),
            actionLeftLong = getTapExPreviewText("TapExActionLeftLong"),
            actionRight = getTapExPreviewText("TapExActionRight"),
            actionRightLong = getTapExPreviewText("TapExActionRightLong"),
        )
    }

    private fun showTapExDialog(preference: PreferenceScreen?, prefKey: String) {
        val dialogTitle = getTapExTitleByPrefKey(prefKey)
        // If the fragment has no activity at that moment, no dialog is shown and nothing changes.
        activity?.let {
            val prefer = PrefUtil.getSharedPreferences()
            val dialogBuilder = createIconAlertDialogBuilderFromIconProvider(it)
            dialogBuilder.setTitle(dialogTitle)
            val prefValue = prefer.getInt(prefKey, TapExAction.NONE.rawValue)
            val checkedAction = TapExAction.fromInt(prefValue)
            // Lists only the actions that TapExUtil.isAvailable accepts for this edition, in
            // tapExItems order. The row whose action equals the stored one is marked checked.
            tapExItems.forEach { tapExItem ->
                if (TapExUtil.isAvailable(tapExItem.action, edition)) {
                    val menuName = SSUtil.replaceToMMBStyleIfZonePane(it, getString(tapExItem.textId), edition)
                    if (tapExItem.iconWithColor != null) {
                        dialogBuilder.addTapExItem(
                            menuName,
                            checkedAction == tapExItem.action,
                            tapExItem.iconWithColor
                        ) {
                            // Saving first is required because setTapExSummary reads the stored
                            // value back to build the new texts.
                            saveAction(prefKey, tapExItem.action)
                            setTapExSummary(preference, prefKey)
                        }
                    } else {
                        // Used for entries without iconWithColor. The drawable is converted to a
                        // bitmap and resized to IconSize.DEFAULT_DIP. Both steps are asserted
                        // non-null, so a null result throws NullPointerException.
                        val d = ResourcesCompat.getDrawable(resources, tapExItem.drawableResId, null)!!
                        val resizedIcon =
                            TPImageUtil.getResizedImageForMenuItemIcon(
                                requireContext(),
                                d.toBitmap(),
                                IconSize.DEFAULT_DIP
                            )!!
                        dialogBuilder.addTapExItem(
                            menuName,
                            checkedAction == tapExItem.action,
                            resizedIcon
                        ) {
                            saveAction(prefKey, tapExItem.action)
                            setTapExSummary(preference, prefKey)
                        }
                    }
                }
            }
            // Cancel only closes the dialog; the stored action and the preview stay as they were.
            dialogBuilder.setNegativeButton(CommonResources.string.common_cancel)
            dialogBuilder.show()
        }
    }

    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {
        activity as ConfigActivity
        // Read once here; the value gates the enabled state or presence of several preferences
        // below.
        val isたいぺん = edition.isたいぺん()

        // タイムラインでの動作
        PreferenceCategory(activity).apply {
            setTitle(getString(PublicResourceIds.string.config_tap_ex))
            key = "timeline_tap_extension"
            root.addPreference(this)
            // The preview is attached only outside the isたいぺん case. Its callback gets the tapped
            // slot key and passes it straight to showTapExDialog.
            if (!isたいぺん) {
                addPreference(
                    ComposePreference(activity) {
                        TLTapExScreen(
                            state = tapExScreenUIState,
                        ) {
                            // No else branch, so a key other than the four slot keys does nothing.
                            when (it) {
                                "TapExActionLeft" -> showTapExDialog(findPreference<Preference>(it) as? PreferenceScreen, it)
                                "TapExActionLeftLong" -> showTapExDialog(findPreference<Preference>(it) as? PreferenceScreen, it)
                                "TapExActionRight" -> showTapExDialog(findPreference<Preference>(it) as? PreferenceScreen, it)
                                "TapExActionRightLong" -> showTapExDialog(findPreference<Preference>(it) as? PreferenceScreen, it)
                            }
                        }
                    }
                )
            }
            if (isたいぺん) {
                // Disabling the category also disables its children, though in this case it holds
                // no preview.
                isEnabled = false // たいぺんの場合は無効にする
            }
        }

        // その他
        PreferenceCategory(activity).apply {
            setTitle(PublicResourceIds.string.config_action)
            key = "others"
            root.addPreference(this)

            ListPreference(activity).apply {
                key = "VolumeKeyUpFunction"
                setTitle(PublicResourceIds.string.config_volume_key_up_function)
                // ListPreference replaces "%s" in its summary with the label of the current entry,
                // so the summary always names the chosen function.
                summary = "%s" //"Selected Value"
                val labels = arrayOf(
                    getString(PublicResourceIds.string.config_volume_key_volume),
                    getString(PublicResourceIds.string.config_volume_key_scrollup),
                    getString(PublicResourceIds.string.config_volume_key_scrolldown),
                    getString(PublicResourceIds.string.config_volume_key_previousaccount),
                    getString(PublicResourceIds.string.config_volume_key_nextaccount),
                    getString(PublicResourceIds.string.config_volume_key_prevtab),
                    getString(PublicResourceIds.string.config_volume_key_nexttab),
                )
                // Must stay index-aligned with labels: picking the label at index 1 stores
                // ScrollUp.value as a string, because ListPreference saves entryValues[index].
                val values = arrayOf(
                    VolumeKeyFunction.Volume.value.toString(),
                    VolumeKeyFunction.ScrollUp.value.toString(),
                    VolumeKeyFunction.ScrollDown.value.toString(),
                    VolumeKeyFunction.AccountPrevious.value.toString(),
                    VolumeKeyFunction.AccountNext.value.toString(),
                    VolumeKeyFunction.PrevTab.value.toString(),
                    VolumeKeyFunction.NextTab.value.toString()
                )
                // Inside apply, "this" is the ListPreference, so root.addPreference below adds it
                // to the screen root at top level, not to the "others" category.
                entries = labels
                entryValues = values
                // A first read with nothing saved yields the Volume value string, so the key
                // behaves as normal volume control.
                setDefaultValue(VolumeKeyFunction.Volume.value.toString())
                setIcon(this, FontAwesomeIcon.CHEVRON_UP, ConfigColor.APP)
                if (isたいぺん) {
                    isEnabled = false
                }
                root.addPreference(this)
            }

            ListPreference(activity).apply {
                key = "VolumeKeyDownFunction"
                setTitle(PublicResourceIds.string.config_volume_key_down_function)
                summary = "%s"
                val labels = arrayOf(
                    getString(PublicResourceIds.string.config_volume_key_volume),
                    getString(PublicResourceIds.string.config_volume_key_scrollup),
                    getString(PublicResourceIds.string.config_volume_key_scrolldown),
                    getString(PublicResourceIds.string.config_volume_key_previousaccount),
                    getString(PublicResourceIds.string.config_volume_key_nextaccount),
                    getString(PublicResourceIds.string.config_volume_key_prevtab),
                    getString(PublicResourceIds.string.config_volume_key_nexttab),
                )
                // Same index alignment and string form as the up-key list, stored under its own
                // key.
                val values = arrayOf(
                    VolumeKeyFunction.Volume.value.toString(),
                    VolumeKeyFunction.ScrollUp.value.toString(),
                    VolumeKeyFunction.ScrollDown.value.toString(),
                    VolumeKeyFunction.AccountPrevious.value.toString(),
                    VolumeKeyFunction.AccountNext.value.toString(),
                    VolumeKeyFunction.PrevTab.value.toString(),
                    VolumeKeyFunction.NextTab.value.toString()
                )
                entries = labels
                entryValues = values
                setDefaultValue(VolumeKeyFunction.Volume.value.toString())
                setIcon(this, FontAwesomeIcon.CHEVRON_DOWN, ConfigColor.APP)
                if (isたいぺん) {
                    isEnabled = false
                }
                root.addPreference(this)
            }

            SwitchPreferenceCompat(activity).apply {
                // Uses TPConfig's key and default so that this switch and the setting it controls
                // share one preference entry.
                key = TPConfig.enablePullToRefresh.prefKey
                setTitle(PublicResourceIds.string.config_enable_pull_to_refresh)
                setSummary(PublicResourceIds.string.config_enable_pull_to_refresh_summary)
                setIcon(this, EntypoIcon.REFRESH, ConfigColor.APP)
                setDefaultValue(TPConfig.enablePullToRefresh.defaultValue)
                if (isたいぺん) {
                    isEnabled = false
                }
                root.addPreference(this)
            }

            ListPreference(activity).apply {
                key = TPConfig.swipeRefreshTriggerDistanceDip.prefKey
                setTitle(PublicResourceIds.string.config_swipe_refresh_trigger_distance)
                setSummary(PublicResourceIds.string.config_swipe_refresh_trigger_distance_summary)
                // Pairs of displayed label and stored value. Choosing "48dp" stores the string
                // "48" under TPConfig.swipeRefreshTriggerDistanceDip.prefKey.
                val mapping = arrayOf(
                    "24dp" to "24",
                    "32dp" to "32",
                    "48dp" to "48",
                    "64dp" to "64",
                    "96dp" to "96",
                    "128dp" to "128",
                    "256dp" to "256",
                )
                entries = mapping.map { it.first }.toTypedArray()
                entryValues = mapping.map { it.second }.toTypedArray()
                // The default goes through toInt() and then toString(), so it is stored as plain
                // digits like the entry values. The list shows it as selected only if it equals
                // one of the seven values.
                setDefaultValue(TPConfig.swipeRefreshTriggerDistanceDip.defaultValue.toInt().toString())
                setIcon(this, EntypoIcon.REFRESH, ConfigColor.APP)
                // Unlike the other items in this group, this one is never disabled for isたいぺん.
                root.addPreference(this)
            }

            // For isたいぺん the pinch-zoom switch is left out entirely, not shown disabled, so its
            // stored value cannot be changed from this screen.
            if (!isたいぺん) {
                SwitchPreferenceCompat(activity).apply {
                    key = TPConfig.enablePinchZoom.prefKey
                    setTitle(PublicResourceIds.string.config_enable_pinch_zoom)
                    setSummary(PublicResourceIds.string.config_enable_pinch_zoom_summary)
                    setIcon(this, FontAwesomeIcon.RESIZE_FULL, ConfigColor.APP)
                    setDefaultValue(TPConfig.enablePinchZoom.defaultValue)
                    root.addPreference(this)
                }
            }
        }

    }//addPreferenceContents()

}
