/*
 * Builds the timeline settings screen. addPreferenceContents creates check boxes, list choices and
 * clickable rows in a fixed order and adds each to the given root screen. Check boxes and lists
 * save themselves under their own keys, which are either TPConfig key/default pairs or literal key
 * strings. The four tap and long-press rows have no key. Clicking one opens showTapExDialog, which
 * reads the current action as an int under a fixed key and marks it in an icon dialog. When the
 * user picks a row, saveAction writes that action's raw value under the same key.
 */
package com.fennoria.config.ui

import android.app.Activity
import androidx.core.content.edit
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.fennoria.common.util.PrefUtil
import com.fennoria.config.ConfigColor
import com.fennoria.config.R
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TapExAction
import com.fennoria.icon_api.di.asIconProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.FavLikeSelector

/**
 * Settings fragment whose rows come from its override of ConfigFragmentBase's content hook. Its
 * tap dialogs only appear while the fragment is attached to an activity.
 */
class TimelineSettingsFragment : ConfigFragmentBase() {
    /**
     * Rows appear on screen in the order they are added here, so moving a block reorders the
     * screen. Literal keys such as TweetGetCount are spelled out inline. Renaming one leaves any
     * value already stored under the old key unread.
     */
    @Suppress("DEPRECATION")
    override fun addPreferenceContents(
        activity: Activity,
        root: PreferenceScreen
    ) {

        // One variable is reused for each standard row. After each assignment Kotlin smart-casts
        // it to the new type, so the ListPreference or CheckBoxPreference setters can be called on
        // it directly.
        var preference: Preference

        // デフォルトツイート取得件数一度に読み込むツイート件数
        preference = ListPreference(activity)
        preference.setKey("TweetGetCount")
        preference.setTitle(R.string.config_tweet_get_limit_title)
        // Labels and stored values are identical strings, so the value saved is the count text
        // itself: choosing 100 stores "100". The default of "30" only takes effect while nothing
        // is stored under the key yet.
        val tweetGetCountValues = arrayOf("10", "20", "30", "40", "50", "100", "150", "200")
        val tweetGetCountEntries = arrayOf("10", "20", "30", "40", "50", "100", "150", "200")
        preference.setEntries(tweetGetCountValues)
        preference.setEntryValues(tweetGetCountEntries)
        preference.setDefaultValue("30")
        preference.setSummary(R.string.config_tweet_get_limit_summary)
        mySetIcon(preference, f.c.a.a.c.a.DOWNLOAD, ConfigColor.APP)
        root.addPreference(preference)

        // 起動時に自動的に読み込みを行うかどうか
        preference = CheckBoxPreference(activity)
        // Key and default both come from one TPConfig entry, so changing that entry changes both
        // together.
        preference.setKey(TPConfig.autoLoadAtStartup.prefKey)
        preference.setTitle(R.string.config_auto_load_at_startup)
        preference.setSummary(R.string.config_auto_load_at_startup_summary)
        mySetIcon(preference, f.c.a.a.c.a.LIST, ConfigColor.APP)
        preference.setDefaultValue(TPConfig.autoLoadAtStartup.defaultValue)
        root.addPreference(preference)

        // リストスクロール時、自動的に続きを読み込む
        preference = CheckBoxPreference(activity)
        preference.setKey(TPConfig.useAutoPager.prefKey)
        preference.setTitle(R.string.config_auto_pager)
        preference.setSummary(R.string.config_auto_pager_summary)
        mySetIcon(preference, f.c.a.a.c.c_2.REFRESH, ConfigColor.APP)
        preference.setDefaultValue(TPConfig.useAutoPager.defaultValue)
        root.addPreference(preference)

        // 読み込み後のリストのスクロール位置設定
        preference = ListPreference(activity)
        preference.setKey("ScrollPosAfterAcquiredNewTweet")
        preference.setTitle(R.string.config_scroll_pos_after_acquired_new_tweet)
        preference.setSummary(R.string.config_scroll_pos_after_acquired_new_tweet_summary)
        // Entries pair with values by position: the top label stores "1", the bottom label stores
        // "2", and "2" is the default.
        val valuesNew = arrayOf("1","2")
        val entriesNew = arrayOf(
            getString(R.string.config_scroll_pos_after_acquired_new_tweet_top),
            getString(R.string.config_scroll_pos_after_acquired_new_tweet_bottom))
        preference.setEntries(entriesNew)
        preference.setEntryValues(valuesNew)
        preference.setDefaultValue("2")
        mySetIcon(preference, f.c.a.a.c.a.LIST, ConfigColor.APP)
        root.addPreference(preference)

        // 読み込み後のリストのスクロール位置設定
        preference = ListPreference(activity)
        preference.setKey("ScrollPosAfterAcquiredGap")
        preference.setTitle(R.string.config_scroll_pos_after_acquired_gap)
        preference.setSummary(R.string.config_scroll_pos_after_acquired_gap_summary)
        // Uses the same 1/2 pairing as the new-tweet list but under its own key, so the two scroll
        // positions are chosen independently.
        val valuesGap = arrayOf("1","2")
        val entriesGap = arrayOf(
            getString(R.string.config_scroll_pos_after_acquired_gap_top),
            getString(R.string.config_scroll_pos_after_acquired_gap_bottom))
        preference.setEntries(entriesGap)
        preference.setEntryValues(valuesGap)
        preference.setDefaultValue("2")
        mySetIcon(preference, f.c.a.a.c.a.LIST, ConfigColor.APP)
        root.addPreference(preference)

        // ボリュームキーの上の割り当て
        preference = ListPreference(activity)
        preference.setKey("VolumeKeyUpFunction")
        preference.setTitle(R.string.config_volume_key_up_function)
        // Values pair with labels by position, so the scroll-up label stores "11" and the next-tab
        // label stores "20". Both arrays must keep the same length and order, or labels will save
        // the wrong codes.
        val valuesKeyUp = arrayOf("-1", "11", "10", "0", "21", "20")
        val entriesKeyUp = arrayOf(
            getString(R.string.config_volume_key_volume),
            getString(R.string.config_volume_key_scrollup),
            getString(R.string.config_volume_key_scrolldown),
            getString(R.string.config_volume_key_nextaccount),
            getString(R.string.config_volume_key_prevtab),
            getString(R.string.config_volume_key_nexttab))
        preference.setEntries(entriesKeyUp)
        preference.setEntryValues(valuesKeyUp)
        preference.setDefaultValue("-1")
        mySetIcon(preference, f.c.a.a.c.a.CHEVRON_UP, ConfigColor.APP)
        root.addPreference(preference)
        // Only the two volume-key lists and the quote type list get this call. The other lists
        // keep the fixed summary string set on them above.
        ConfigFragmentBase.mySetListPreferenceSummaryAndChangeListener(preference)

        // ボリュームキーの下の割り当て
        preference = ListPreference(activity)
        preference.setKey("VolumeKeyDownFunction")
        preference.setTitle(R.string.config_volume_key_down_function)
        // Uses the same codes and labels as the up key, so both volume keys offer identical
        // choices.
        val valuesKeyDown = arrayOf("-1", "11", "10", "0", "21", "20")
        val entriesKeyDown = arrayOf(
            getString(R.string.config_volume_key_volume),
            getString(R.string.config_volume_key_scrollup),
            getString(R.string.config_volume_key_scrolldown),
            getString(R.string.config_volume_key_nextaccount),
            getString(R.string.config_volume_key_prevtab),
            getString(R.string.config_volume_key_nexttab))
        preference.setEntries(entriesKeyDown)
        preference.setEntryValues(valuesKeyDown)
        preference.setDefaultValue("-1")
        mySetIcon(preference, f.c.a.a.c.a.CHEVRON_DOWN, ConfigColor.APP)
        root.addPreference(preference)
        ConfigFragmentBase.mySetListPreferenceSummaryAndChangeListener(preference)

        // リンクのタップ動作
        preference = CheckBoxPreference(activity)
        preference.setKey(TPConfig.openUrlByTap.prefKey)
        preference.setTitle(R.string.config_open_link_by_tap)
        preference.setSummary(R.string.config_open_link_by_tap_summary)
        mySetIcon(preference, f.c.a.a.c.a.BROWSER, ConfigColor.APP)
        preference.setDefaultValue(TPConfig.openUrlByTap.defaultValue)
        root.addPreference(preference)

        // リンクのタップ動作
        preference = CheckBoxPreference(activity)
        // Shares the browser icon with the row above but is stored under a separate TPConfig key.
        preference.setKey(TPConfig.useChromeCustomTabs.prefKey)
        preference.setTitle(R.string.config_open_link_with_internal_browser)
        preference.setSummary(R.string.config_open_link_with_internal_browser_summary)
        mySetIcon(preference, f.c.a.a.c.a.BROWSER, ConfigColor.APP)
        preference.setDefaultValue(TPConfig.useChromeCustomTabs.defaultValue)
        root.addPreference(preference)

        // ツイートのタップ2の動作（左サイド）
        val preference3 = preferenceManager.createPreferenceScreen(activity)
        preference3.setTitle(R.string.config_tap_ex_action_left)
        preference3.setSummary(R.string.config_tap_ex_action_left_summary)
        mySetIcon(preference3, f.c.a.a.c.a.POPUP, ConfigColor.APP)
        preference3.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(pref: Preference): Boolean {
                showTapExDialog(
                    "TapExActionLeft",
                    R.string.config_tap_ex_action_left
                )
                // Returning true marks the click as handled.
                return true
            }
        })
        root.addPreference(preference3)

        // ツイートのタップ3の動作（右サイド）
        val preference2 = preferenceManager.createPreferenceScreen(activity)
        preference2.setTitle(R.string.config_tap_ex_action_right)
        preference2.setSummary(R.string.config_tap_ex_action_right_summary)
        mySetIcon(preference2, f.c.a.a.c.a.POPUP, ConfigColor.APP)
        preference2.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(pref: Preference): Boolean {
                showTapExDialog(
                    "TapExActionRight",
                    R.string.config_tap_ex_action_right
                )
                return true
            }
        })
        root.addPreference(preference2)

        // ツイートの長押し動作（左サイド）
        val preferenceL = preferenceManager.createPreferenceScreen(activity)
        preferenceL.setTitle(R.string.config_tap_ex_action_left_long)
        preferenceL.setSummary(R.string.config_tap_ex_action_left_long_summary)
        mySetIcon(preferenceL, f.c.a.a.c.a.POPUP, ConfigColor.APP)
        preferenceL.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(pref: Preference): Boolean {
                showTapExDialog(
                    "TapExActionLeftLong",
                    R.string.config_tap_ex_action_left_long
                )
                return true
            }
        })
        root.addPreference(preferenceL)

        // ツイートの長押し動作（右サイド）
        val preferenceR = preferenceManager.createPreferenceScreen(activity)
        preferenceR.setTitle(R.string.config_tap_ex_action_right_long)
        preferenceR.setSummary(R.string.config_tap_ex_action_right_long_summary)
        mySetIcon(preferenceR, f.c.a.a.c.a.POPUP, ConfigColor.APP)
        preferenceR.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(pref: Preference): Boolean {
                showTapExDialog(
                    "TapExActionRightLong",
                    R.string.config_tap_ex_action_right_long
                )
                return true
            }
        })
        root.addPreference(preferenceR)

        // 一度表示したツイートを既読にする
        preference = CheckBoxPreference(activity)
        preference.setKey(TPConfig.setReadAfterShown.prefKey)
        preference.setTitle(R.string.config_set_read_after_shown)
        preference.setSummary(R.string.config_set_read_after_shown_summary)
        mySetIcon(preference, f.c.a.a.c.a.NEWSPAPER, ConfigColor.APP)
        preference.setDefaultValue(TPConfig.setReadAfterShown.defaultValue)
        root.addPreference(preference)

        // 引用ツイートの方法の選択
        preference = ListPreference(activity)
        // Stored values are the strings QuoteTweet and UnofficialRT, paired by position with the
        // with-comment and unofficial-retweet labels.
        preference.setKey(TPConfig.quoteTweetType.prefKey)
        preference.setTitle(R.string.menu_quote_tweet)
        val quoteTweetTypeValues = arrayOf("QuoteTweet", "UnofficialRT")
        val quoteTweetTypeEntries = arrayOf(
            getString(R.string.menu_tweet_with_comment),
            getString(R.string.menu_unofficial_retweet)
        )
        preference.setEntries(quoteTweetTypeEntries)
        preference.setEntryValues(quoteTweetTypeValues)
        preference.setDefaultValue(TPConfig.quoteTweetType.defaultValue)
        mySetIcon(preference, TPIcons.retweet.icon, ConfigColor.APP)
        root.addPreference(preference)
        ConfigFragmentBase.mySetListPreferenceSummaryAndChangeListener(preference)
    }

    /**
     * Writes the action's raw int under prefKey inside the core-ktx edit block, which applies the
     * change asynchronously. It reads the fragment's activity, which can be null once the fragment
     * is detached. If no SharedPreferences comes back, the safe call skips the write with no
     * error.
     */
    fun saveAction(prefKey: String, action: TapExAction) {
        val sharedPreferences = PrefUtil.getSharedPreferences(activity)
        sharedPreferences?.edit {
            putInt(prefKey, action.rawValue)
        }
    }

    private fun showTapExDialog(
        prefKey: String,
        titleId: Int) {
        // Returns without showing anything when the fragment is not attached to an activity.
        val activity = activity ?: return
        val sharedPreferences = PrefUtil.getSharedPreferences(activity)
        val dialogBuilder = activity.asIconProvider().createIconAlertDialogBuilder(activity)
        dialogBuilder.setTitle(titleId)
        // The !! throws if PrefUtil returns null at this point. A missing key reads as NONE's raw
        // value, so on first use the NONE row shows as selected.
        val selectedTapExAction = TapExAction.fromInt(
            sharedPreferences!!.getInt(prefKey, TapExAction.NONE.rawValue))

        // Local type used only to list each row's label, action and icon together.
        data class Item(val textId: Int, val action: TapExAction, val iconWithColor: IconWithColor)

        // Rows appear in array order, and at most one is marked: the row whose action equals the
        // stored one. For example, a stored REPLY value marks the second row. The quote-tweet
        // label here saves UNOFFICIAL_RT.
        arrayOf(
            Item(R.string.menu_no_tap_ex_action, TapExAction.NONE, TPIcons.review),
            Item(R.string.menu_reply, TapExAction.REPLY, TPIcons.reply),
            Item(R.string.menu_rt, TapExAction.RT, TPIcons.retweet),
            Item(R.string.menu_quote_tweet, TapExAction.UNOFFICIAL_RT, TPIcons.retweet),
            Item(
                FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite),
                TapExAction.CREATE_FAVORITE,
                FavLikeSelector.addLikeIcon
            ),
            Item(R.string.menu_show_profile, TapExAction.SHOW_PROFILE, TPIcons.profile),
            Item(R.string.menu_show_timeline, TapExAction.SHOW_TIMELINE, TPIcons.homeTab),
            Item(R.string.menu_set_color_label_short, TapExAction.SET_COLOR_LABEL, TPIcons.setColorLabel),
            Item(R.string.menu_share_tweet, TapExAction.SHARE_TWEET, TPIcons.shareWithOtherApps),
            Item(R.string.menu_show_conversation, TapExAction.SHOW_CONVERSATION,
                TPIcons.conversation
            ),
            Item(R.string.menu_search_around_tweets, TapExAction.SEARCH_AROUND_TWEETS, TPIcons.searchAroundTweets),
            Item(R.string.menu_open_with_official_app, TapExAction.OPEN_OFFICIAL_TWITTER_APP,
                TPIcons.twitter
            ),
            Item(R.string.browser_url_confirm_copy, TapExAction.COPY, TPIcons.copy)
        ).forEach {
            dialogBuilder.addTapExItem(
                getString(it.textId),
                selectedTapExAction == it.action,
                it.iconWithColor
            ) {
                // Saves immediately under the same key that was read, so reopening the dialog
                // marks the new choice.
                saveAction(prefKey, it.action)
            }
        }
        // Translate is added after the loop through the overload that takes a drawable resource
        // id, since its icon is not an IconWithColor. That placement makes it the last row every
        // time.
        dialogBuilder.addTapExItem(
            getString(R.string.menu_translate),
            selectedTapExAction == TapExAction.TRANSLATE,
            R.drawable.ic_g_translate_4285f4_36dp
        ) {
            saveAction(prefKey, TapExAction.TRANSLATE)
        }
        // Cancel has no listener, so it writes nothing and the stored action stays as it was.
        dialogBuilder.setNegativeButton(R.string.common_cancel, null)
        dialogBuilder.show()
    }
}
