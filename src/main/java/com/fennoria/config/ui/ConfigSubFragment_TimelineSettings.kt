/*
 * Builds the timeline settings page: fetch count, startup and paging toggles, two scroll-position
 * lists, volume-key mappings, link options, read marking, quote style and four tap-extension
 * entries. addPreferenceContents configures each preference in its own also block, using a string
 * name, string resources and an icon passed to mySetIcon, and passes three of the lists on to
 * mySetListPreferenceSummaryAndChangeListener. The tap-extension entries hold no value of their
 * own. Tapping one calls showTapExDialog with a key such as "TapExActionLeft", which lists the
 * actions, marks the one already stored and hands a choice to saveAction. saveAction writes that
 * choice under the same key, so each entry reads and writes one key.
 */
package com.fennoria.config.ui

import android.app.Activity

import androidx.core.content.edit
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen

import c.b.a.a.a.d_2

import com.fennoria.common.util.PrefUtil
import com.fennoria.config.ConfigColor
import com.fennoria.config.R
import com.fennoria.core.util.FavLikeSelector
import com.fennoria.domain.FuncColor
import com.fennoria.domain.LabelColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.TapExAction
import com.fennoria.icon_api.di.asIconProvider

class ConfigSubFragment_TimelineSettings : ConfigFragmentBase() {

    /**
     * Stores the choice as action.rawValue, an Int, under prefKey, the same key showTapExDialog
     * reads. The edit KTX block applies rather than commits. If getSharedPreferences yields null,
     * the safe call skips the write and the earlier value stays.
     */
    private fun saveAction(prefKey: String, action: TapExAction) {
        PrefUtil.getSharedPreferences(activity)?.edit {
            putInt(prefKey, action.rawValue)
        }
    }

    private fun showTapExDialog(prefKey: String, textId: Int) {
        // Returns early when the fragment has no activity, for example once it is detached,
        // because both the dialog builder and the preferences are obtained from it.
        val activity = activity ?: return
        val sharedPreferences = PrefUtil.getSharedPreferences(activity)
        val builder = activity.asIconProvider().createIconAlertDialogBuilder(activity)
        builder.setTitle(textId)
        // 既存設定
        val existingValue = TapExAction.fromInt(sharedPreferences!!.getInt(prefKey, TapExAction.NONE.rawValue))

        // Item ties each menu row to the action it saves. existingValue, read with NONE.rawValue
        // as the fallback when the key is absent, is compared against action to decide which row
        // is marked.
        data class Item(
            val textId: Int,
            val action: TapExAction,
            val icon: d_2,
            val color: TPColor,
        )

        // List order is the dialog's row order, and the translate row is added after the loop, so
        // it comes last. RT and UNOFFICIAL_RT reuse the same icon constant with different labels.
        // The favorite row takes its label, icon and color from FavLikeSelector instead of fixed
        // values.
        val items = listOf<Item>(
            Item(R.string.menu_no_tap_ex_action, TapExAction.NONE, c.b.a.a.a.a_2.POPUP, FuncColor.config),
            Item(R.string.menu_reply, TapExAction.REPLY, c.b.a.a.a.a_2.REPLY, FuncColor.twitterAction),
            Item(R.string.menu_rt, TapExAction.RT, c.b.a.a.a.a_2.RETWEET, FuncColor.twitterAction),
            Item(R.string.menu_quote_tweet, TapExAction.UNOFFICIAL_RT, c.b.a.a.a.a_2.RETWEET, FuncColor.twitterAction),
            Item(FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite), TapExAction.CREATE_FAVORITE, FavLikeSelector.getLikeIcon(), FavLikeSelector.getLikeIconColor(FuncColor.twitterAction, true)),
            Item(R.string.menu_show_profile, TapExAction.SHOW_PROFILE, c.b.a.a.a.a_2.USER, FuncColor.view),
            Item(R.string.menu_show_timeline, TapExAction.SHOW_TIMELINE, c.b.a.a.a.a_2.LIST, FuncColor.view),
            Item(R.string.menu_set_color_label_short, TapExAction.SET_COLOR_LABEL, c.b.a.a.a.a_2.LAYOUT, LabelColor.LABEL_COLOR_DEFAULT),
            Item(R.string.menu_share_tweet, TapExAction.SHARE_TWEET, c.b.a.a.a.a_2.SHARE, FuncColor.share),
            Item(R.string.menu_show_conversation, TapExAction.SHOW_CONVERSATION, c.b.a.a.a.a_2.CHAT, FuncColor.view),
            Item(R.string.menu_search_around_tweets, TapExAction.SEARCH_AROUND_TWEETS, c.b.a.a.a.a_2.ARROW_COMBO, FuncColor.view),
            Item(R.string.browser_url_confirm_copy, TapExAction.COPY, c.b.a.a.a.c_2.COPY, FuncColor.config),
        )
        // Each row's lambda captures its own item, so tapping the third row saves TapExAction.RT
        // under prefKey. All thirteen actions offered, including TRANSLATE, are distinct, so at
        // most one row is marked, and none is marked if the stored value maps to an action outside
        // them.
        for (item in items) {
            builder.addTapExItem(getString(item.textId), existingValue == item.action, item.icon, item.color) {
                saveAction(prefKey, item.action)
            }
        }
        // 翻訳ボタンは色をつけるので特殊対応
        builder.addTapExItem(getString(R.string.menu_translate), existingValue == TapExAction.TRANSLATE, R.drawable.ic_g_translate_4285f4_36dp) {
            // Saves TRANSLATE the same way the loop's rows save theirs. Only the display differs:
            // it goes through the drawable-id overload of addTapExItem.
            saveAction(prefKey, TapExAction.TRANSLATE)
        }
        // A null listener leaves cancel to simply dismiss the dialog, so nothing is written and
        // the stored action is unchanged.
        builder.setNegativeButton(R.string.common_cancel, null)
        builder.show()
    }

    override fun addPreferenceContents(activity: Activity, root: PreferenceScreen) {
        // entries and entryValues hold the same eight strings in the same order, so every label
        // string equals its value string, and the "30" passed to c is one of them.
        val flickrGetCount = ListPreference(activity).also {
            it.d("TweetGetCount")
            it.g(R.string.config_tweet_get_limit_title)
            val entries = arrayOf<String>("10", "20", "30", "40", "50", "100", "150", "200")
            val entryValues = arrayOf<String>("10", "20", "30", "40", "50", "100", "150", "200")
            it.a(entries)
            it.b(entryValues)
            it.c("30")
            it.f(R.string.config_tweet_get_limit_summary)
            mySetIcon(it, c.b.a.a.a.a_2.DOWNLOAD, ConfigColor.APP)
            root.e(it)
        }

        // This is one of five checkboxes on the page. Four of them, including this one, pass true
        // to c.
        val autoLoadAtStartup = CheckBoxPreference(activity).also {
            it.d("AutoLoadAtStartup")
            it.g(R.string.config_auto_load_at_startup)
            it.f(R.string.config_auto_load_at_startup_summary)
            mySetIcon(it, c.b.a.a.a.a_2.LIST, ConfigColor.APP)
            it.c(true)
            root.e(it)
        }

        // 画面を下までスクロールさせた時に自動的に追加リロード、をするか
        val autoPager = CheckBoxPreference(activity).also {
            it.d("UseAutoPager")
            it.g(R.string.config_auto_pager)
            it.f(R.string.config_auto_pager_summary)
            mySetIcon(it, c.b.a.a.a.c_2.REFRESH, ConfigColor.APP)
            it.c(true)
            root.e(it)
        }

        // Both scroll-position lists pair "1" with the top label and "2" with the bottom label,
        // and pass "2" to c. They differ only in string name and resources, so a change made to
        // one is not carried to the other.
        val scrollPosAfterAcquiredNewTweet = ListPreference(activity).also {
            it.d("ScrollPosAfterAcquiredNewTweet")
            it.g(R.string.config_scroll_pos_after_acquired_new_tweet)
            it.f(R.string.config_scroll_pos_after_acquired_new_tweet_summary)
            val entries = arrayOf(
                getString(R.string.config_scroll_pos_after_acquired_new_tweet_top),
                getString(R.string.config_scroll_pos_after_acquired_new_tweet_bottom)
            )
            val entryValues = arrayOf("1", "2")
            it.a(entries)
            it.b(entryValues)
            it.c("2")
            mySetIcon(it, c.b.a.a.a.a_2.LIST, ConfigColor.APP)
            root.e(it)
        }
        // Same structure as the new-tweet list above, with gap-specific resources and its own
        // string name.
        val scrollPosAfterAcquiredGap = ListPreference(activity).also {
            it.d("ScrollPosAfterAcquiredGap")
            it.g(R.string.config_scroll_pos_after_acquired_gap)
            it.f(R.string.config_scroll_pos_after_acquired_gap_summary)
            val entries = arrayOf(
                getString(R.string.config_scroll_pos_after_acquired_gap_top),
                getString(R.string.config_scroll_pos_after_acquired_gap_bottom)
            )
            val entryValues = arrayOf("1", "2")
            it.a(entries)
            it.b(entryValues)
            it.c("2")
            mySetIcon(it, c.b.a.a.a.a_2.LIST, ConfigColor.APP)
            root.e(it)
        }

        // 音量ボタンの上下で実行する機能
        val volumeKeyUpFunction: ListPreference = ListPreference(activity).also {
            it.d("VolumeKeyUpFunction")
            it.g(R.string.config_volume_key_up_function)
            val entries = arrayOf<String>(
                getString(R.string.config_volume_key_volume),
                getString(R.string.config_volume_key_scrollup),
                getString(R.string.config_volume_key_scrolldown),
                getString(R.string.config_volume_key_nextaccount),
                getString(R.string.config_volume_key_prevtab),
                getString(R.string.config_volume_key_nexttab)
            )
            // Values pair with entries by index: "-1" with the volume label, "11" with scroll-up,
            // "10" with scroll-down, "0" with next account, "21" with previous tab and "20" with
            // next tab. Reordering one array without the other would store a different value for
            // the same label.
            val entryValues = arrayOf("-1", "11", "10", "0", "21", "20")
            it.a(entries)
            it.b(entryValues)
            it.c("-1")
            mySetIcon(it, c.b.a.a.a.a_2.CHEVRON_UP, ConfigColor.APP)
            root.e(it)
        }
        // Called once the also block has finished setting up the list. Only this list,
        // volumeKeyDownFunction and quoteTweetType are passed here; the other lists are not.
        mySetListPreferenceSummaryAndChangeListener(volumeKeyUpFunction)
        // 音量ボタンの上下で実行する機能
        val volumeKeyDownFunction: ListPreference = ListPreference(activity).also {
            it.d("VolumeKeyDownFunction")
            it.g(R.string.config_volume_key_down_function)
            val entries = arrayOf<String>(
                getString(R.string.config_volume_key_volume),
                getString(R.string.config_volume_key_scrollup),
                getString(R.string.config_volume_key_scrolldown),
                getString(R.string.config_volume_key_nextaccount),
                getString(R.string.config_volume_key_prevtab),
                getString(R.string.config_volume_key_nexttab)
            )
            // Same labels and values, in the same order, as the volume-up list. Only the string
            // name, resource and icon differ, so an edit to one list has to be repeated in the
            // other.
            val entryValues = arrayOf("-1", "11", "10", "0", "21", "20")
            it.a(entries)
            it.b(entryValues)
            it.c("-1")
            mySetIcon(it, c.b.a.a.a.a_2.CHEVRON_DOWN, ConfigColor.APP)
            root.e(it)
        }
        mySetListPreferenceSummaryAndChangeListener(volumeKeyDownFunction)

        // タップでリンクを開くか
        val openLinkByTap = CheckBoxPreference(activity).also {
            // OpenLinkByTap and UseChromeCustomTabs are separate checkboxes, and nothing here ties
            // the state of one to the other.
            it.d("OpenLinkByTap")
            it.g(R.string.config_open_link_by_tap)
            it.f(R.string.config_open_link_by_tap_summary)
            mySetIcon(it, c.b.a.a.a.a_2.BROWSER, ConfigColor.APP)
            it.c(true)
            root.e(it)
        }

        // リンクを内蔵ブラウザで開くか(chrome custom tabs?)
        val useChromeCustomTabs = CheckBoxPreference(activity).also {
            it.d("UseChromeCustomTabs")
            it.g(R.string.config_open_link_with_internal_browser)
            it.f(R.string.config_open_link_with_internal_browser_summary)
            mySetIcon(it, c.b.a.a.a.a_2.BROWSER, ConfigColor.APP)
            it.c(true)
            root.e(it)
        }

        // タイムライン画面タップ拡張動作(左側)
        val tapExActionLeft = preferenceManager.a(activity).also {
            // Unlike the other preferences, the four tap-extension blocks never call d. Their key
            // reaches storage only through the string handed to showTapExDialog, which reuses the
            // resource passed to g as the dialog title.
            it.g(R.string.config_tap_ex_action_left)
            it.f(R.string.config_tap_ex_action_left_summary)
            mySetIcon(it, c.b.a.a.a.a_2.POPUP, ConfigColor.APP)
            it.a(Preference.c_2 {
                // For example, choosing Reply here stores TapExAction.REPLY.rawValue as an Int
                // under "TapExActionLeft".
                showTapExDialog("TapExActionLeft", R.string.config_tap_ex_action_left)
                true
            })
            root.e(it)
        }

        // タイムライン画面タップ拡張動作(右側)
        val tapExActionRight = preferenceManager.a(activity).also {
            it.g(R.string.config_tap_ex_action_right)
            it.f(R.string.config_tap_ex_action_right_summary)
            mySetIcon(it, c.b.a.a.a.a_2.POPUP, ConfigColor.APP)
            it.a(Preference.c_2 {
                showTapExDialog("TapExActionRight", R.string.config_tap_ex_action_right)
                true
            })
            root.e(it)
        }

        // タイムライン画面タップ拡張動作左側の長押し
        val tapExActionLeftLong = preferenceManager.a(activity).also {
            // The long-press entries follow the same pattern with their own keys, so four
            // independent actions are stored: left, right, left long and right long.
            it.g(R.string.config_tap_ex_action_left_long)
            it.f(R.string.config_tap_ex_action_left_long_summary)
            mySetIcon(it, c.b.a.a.a.a_2.POPUP, ConfigColor.APP)
            it.a(Preference.c_2 {
                showTapExDialog("TapExActionLeftLong", R.string.config_tap_ex_action_left_long)
                true
            })
            root.e(it)
        }

        // タイムライン画面タップ拡張動作右側の長押し
        val tapExActionRightLong = preferenceManager.a(activity).also {
            it.g(R.string.config_tap_ex_action_right_long)
            it.f(R.string.config_tap_ex_action_right_long_summary)
            mySetIcon(it, c.b.a.a.a.a_2.POPUP, ConfigColor.APP)
            it.a(Preference.c_2 {
                showTapExDialog("TapExActionRightLong", R.string.config_tap_ex_action_right_long)
                true
            })
            root.e(it)
        }

        // タイムライン表示後に既読表示にするか
        val setReadAfterShown = CheckBoxPreference(activity).also {
            it.d("SetReadAfterShown")
            it.g(R.string.config_set_read_after_shown)
            it.f(R.string.config_set_read_after_shown_summary)
            mySetIcon(it, c.b.a.a.a.a_2.NEWSPAPER, ConfigColor.APP)
            // The only checkbox here that passes false to c; the other four pass true.
            it.c(false)
            root.e(it)
        }

        // QTの方式
        val quoteTweetType = ListPreference(activity).also {
            it.d("QuoteTweetType")
            it.g(R.string.menu_quote_tweet)
            val entries:Array<String> = arrayOf(
                getString(R.string.menu_tweet_with_comment),
                getString(R.string.menu_unofficial_retweet)
            )
            // These values are fixed strings, not indices. "QuoteTweet" pairs with the
            // tweet-with-comment label and "UnofficialRT" with the unofficial-retweet label, and
            // "QuoteTweet" is what c receives.
            val entryValues:Array<String> = arrayOf("QuoteTweet", "UnofficialRT")
            it.a(entries)
            it.b(entryValues)
            it.c("QuoteTweet")
            mySetIcon(it, c.b.a.a.a.a_2.RETWEET, ConfigColor.APP)
            root.e(it)
        }
        mySetListPreferenceSummaryAndChangeListener(quoteTweetType)
    }
}
