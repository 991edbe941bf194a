/*
 * Builds the timeline settings screen by appending categories, switches and lists to the root
 * PreferenceScreen one after another, so the order of the addPreference calls is the order the
 * user sees. The edition, read from the hosting ConfigActivity, decides which rows exist at all.
 * When isたいぺん() is true, some rows are still added but disabled, and others are left out. Each row
 * only declares a key, labels, an icon and a default. The androidx preference framework saves the
 * user's choice under that key, and any code reading the setting must use the same key.
 */
package com.fennoria.config_impl.ui

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon

import androidx.preference.ListPreference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat

import androidx.activity.ComponentActivity

import com.fennoria.config_impl.ConfigColor
import com.fennoria.domain.EditionType
import com.fennoria.domain.ScrollPosTypeForGapFetch
import com.fennoria.domain.ScrollPosTypeForNewFetch
import com.fennoria.domain.TPIcons
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig

import org.koin.core.component.KoinComponent

import jp.quasatro.util.TkConfig

/**
 * Fills the screen for ConfigFragmentBase through addPreferenceContents and keeps no state apart
 * from the lazily read edition.
 */
class TimelineSettingsFragment: ConfigFragmentBase(), KoinComponent {
    /**
     * Read once, on first access, from the fragment's own activity rather than from the method
     * parameter. By then the fragment must be attached to a ConfigActivity, or the cast throws.
     * The first access happens inside addPreferenceContents, so the value stays fixed for the
     * fragment's lifetime.
     */
    private val edition: EditionType by lazy {
        (activity as ConfigActivity).edition
    }

    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {
        // Casts the parameter only to check its type. A host other than ConfigActivity fails here
        // with a ClassCastException before any row is built.
        activity as ConfigActivity
        // Cached once because this one check later decides whether five rows are disabled and
        // whether the read-after-shown and quote rows are left out.
        val editionTpe = edition.isたいぺん()

        // ------------------------------------------------------------------------
        // official app cooperation
        // NOTE: It is only provided in the full edition.
        // ------------------------------------------------------------------------
        if (edition.isFull()) {
            // header: official app cooperation
            val officialAppCategory = PreferenceCategory(activity)
            officialAppCategory.setTitleWithAppStyle(
                R.string.config_official_app_cooperation_ついぺん,
                R.string.config_official_app_cooperation_ぞーぺん,
                R.string.config_official_app_cooperation_たいぺん,
                edition)
            // The key lets the header be looked up by key. Unlike the rows, a category stores no
            // value.
            officialAppCategory.key = "official_app_cooperation"
            // Rows are added to root, not into the category. They sit under this header only
            // because they are added right after it, so reordering the calls moves them under
            // another header.
            root.addPreference(officialAppCategory)

            // on/off: use the official app for tweet operations
            val useOfficialApp = SwitchPreferenceCompat(activity)
            // Key and default both come from the same TPConfig entry. This keeps the stored
            // preference in step with the code that reads it.
            useOfficialApp.key = TPConfig.useOfficialAppForTweetOperation.prefKey
            useOfficialApp.setTitle(R.string.config_use_official_app_for_tweet_operation)
            useOfficialApp.setSummary(R.string.config_use_official_app_for_tweet_operation_summary)
            setIcon(useOfficialApp, TPIcons.twitter)
            // setDefaultValue only takes effect when nothing is stored under the key yet. It never
            // overwrites a value the user already chose.
            useOfficialApp.setDefaultValue(TPConfig.useOfficialAppForTweetOperation.defaultValue)
            root.addPreference(useOfficialApp)
        }

        // ------------------------------------------------------------------------
        // tweet loading
        // ------------------------------------------------------------------------
        // header: tweet loading
        val tweetLoadingCategory = PreferenceCategory(activity)
        tweetLoadingCategory.setTitleWithAppStyle(
            R.string.config_tweet_load_ついぺん,
            R.string.config_tweet_load_ぞーぺん,
            R.string.config_tweet_load_たいぺん,
            edition)
        tweetLoadingCategory.key = "tweet_loading"
        root.addPreference(tweetLoadingCategory)

        // --------------------------------
        // input: number of tweets to get
        //  but test purpose, minimum count=3
        // --------------------------------
        run {
            // Wrapped in run so the local labels and values lists stay scoped to this row.
            val tweetGetCount = ListPreference(activity)
            // A plain string key rather than a TPConfig entry. Any reader of this setting must use
            // exactly "TweetGetCount", and renaming it leaves earlier saved choices unread.
            tweetGetCount.key = "TweetGetCount"
            tweetGetCount.setTitleWithAppStyle(
                R.string.config_tweet_get_limit_title_ついぺん,
                R.string.config_tweet_get_limit_title_ぞーぺん,
                R.string.config_tweet_get_limit_title_たいぺん,
                edition)
            tweetGetCount.setSummaryWithAppStyle(
                R.string.config_tweet_get_limit_summary_ついぺん,
                R.string.config_tweet_get_limit_summary_ぞーぺん,
                R.string.config_tweet_get_limit_summary_たいぺん,
                edition)
            // Labels and values are two parallel lists, because ListPreference maps the entry at
            // index i to the value at index i. Both lists must always change together.
            val labels = mutableListOf("10", "20", "30", "40", "50", "100", "150", "200")
            val values = mutableListOf("10", "20", "30", "40", "50", "100", "150", "200")
            // In debug mode, "3" is inserted at index 0 of both lists. That gives nine entries,
            // "3", "10" … "200", with every label still aligned to its value. The default "30"
            // exists in both modes.
            if (TkConfig.debugMode) {
                labels.add(0, "3")
                values.add(0, "3")
            }
            // ListPreference stores the selected value as a String, so readers get "30" rather
            // than the number 30.
            tweetGetCount.setEntries(labels.toTypedArray())
            tweetGetCount.setEntryValues(values.toTypedArray())
            tweetGetCount.setDefaultValue("30")
            setIcon(tweetGetCount, EntypoIcon.DOWNLOAD, ConfigColor.APP)
            // In the isたいぺん() edition the row is still added and shows its stored or default
            // value, but the user cannot change it.
            if (editionTpe) {
                tweetGetCount.isEnabled = false
            }
            root.addPreference(tweetGetCount)
        }

        // --------------------------------
        // scroll to TOP (or BOTTOM) after acquired new tweets
        // --------------------------------
        val scrollPosAfterNewTweet = ListPreference(activity)
        // Like TweetGetCount, this key is a literal that readers must match exactly.
        scrollPosAfterNewTweet.key = "ScrollPosAfterAcquiredNewTweet"
        // title
        scrollPosAfterNewTweet.setTitleWithAppStyle(
            R.string.config_scroll_pos_after_acquired_new_tweet_ついぺん,
            R.string.config_scroll_pos_after_acquired_new_tweet_ぞーぺん,
            R.string.config_scroll_pos_after_acquired_new_tweet_たいぺん,
            edition)
        // summary
        scrollPosAfterNewTweet.setSummaryWithAppStyle(
            R.string.config_scroll_pos_after_acquired_new_tweet_summary_ついぺん,
            R.string.config_scroll_pos_after_acquired_new_tweet_summary_ぞーぺん,
            R.string.config_scroll_pos_after_acquired_new_tweet_summary_たいぺん,
            edition)
        // Three display labels whose order must line up with the three values set next: top,
        // bottom, keep.
        scrollPosAfterNewTweet.setEntries(arrayOf(
            getString(R.string.config_scroll_pos_after_acquired_new_tweet_top),
            getString(R.string.config_scroll_pos_after_acquired_new_tweet_bottom),
            getString(R.string.config_scroll_pos_after_acquired_new_tweet_keep)
        ))
        // Each value is the enum's rawValue turned into a String by joining it to an empty string,
        // because ListPreference entry values are strings. A reader must convert the stored text
        // back to map it to ScrollPosTypeForNewFetch.
        scrollPosAfterNewTweet.setEntryValues(arrayOf(
            "" + ScrollPosTypeForNewFetch.Top.rawValue,
            "" + ScrollPosTypeForNewFetch.Bottom.rawValue,
            "" + ScrollPosTypeForNewFetch.Keep.rawValue
        ))
        // The default is Bottom's rawValue in the same string form, so on a fresh install the
        // Bottom entry shows as selected.
        scrollPosAfterNewTweet.setDefaultValue("" + ScrollPosTypeForNewFetch.Bottom.rawValue)
        setIcon(scrollPosAfterNewTweet, EntypoIcon.LIST, ConfigColor.APP)
        if (editionTpe) {
            scrollPosAfterNewTweet.isEnabled = false
        }
        root.addPreference(scrollPosAfterNewTweet)


        // --------------------------------
        //  scroll to TOP (or BOTTOM) after acquired gap tweets
        // --------------------------------
        val scrollPosAfterGap = ListPreference(activity)
        // Same three-entry pattern as above, but backed by ScrollPosTypeForGapFetch, with a
        // confirm-each-time choice in place of keep.
        scrollPosAfterGap.key = "ScrollPosAfterAcquiredGap"
        // title
        scrollPosAfterGap.setTitleWithAppStyle(
            R.string.config_scroll_pos_after_acquired_gap_ついぺん,
            R.string.config_scroll_pos_after_acquired_gap_ぞーぺん,
            R.string.config_scroll_pos_after_acquired_gap_たいぺん,
            edition)
        // summary
        scrollPosAfterGap.setSummaryWithAppStyle(
            R.string.config_scroll_pos_after_acquired_gap_summary_ついぺん,
            R.string.config_scroll_pos_after_acquired_gap_summary_ぞーぺん,
            R.string.config_scroll_pos_after_acquired_gap_summary_たいぺん,
            edition)
        scrollPosAfterGap.setEntries(arrayOf(
            getString(R.string.config_scroll_pos_after_acquired_gap_top),
            getString(R.string.config_scroll_pos_after_acquired_gap_bottom),
            getString(R.string.config_scroll_pos_after_acquired_gap_confirm_each_time)
        ))
        // Value order must track the labels above: Top, Bottom, ConfirmEachTime.
        scrollPosAfterGap.setEntryValues(arrayOf(
            "" + ScrollPosTypeForGapFetch.Top.rawValue,
            "" + ScrollPosTypeForGapFetch.Bottom.rawValue,
            "" + ScrollPosTypeForGapFetch.ConfirmEachTime.rawValue
        ))
        // Bottom is the default here too, stored as its rawValue text.
        scrollPosAfterGap.setDefaultValue("" + ScrollPosTypeForGapFetch.Bottom.rawValue)
        setIcon(scrollPosAfterGap, EntypoIcon.LIST, ConfigColor.APP)
        if (editionTpe) {
            scrollPosAfterGap.isEnabled = false
        }
        root.addPreference(scrollPosAfterGap)

        // --------------------------------
        // auto load at startup
        //  provide for fediverse and bluesky too
        // --------------------------------
        if (edition.hasTwitterSupport || edition.hasFediverseSupport || edition.hasBlueskySupport) {
            // Shown when at least one of the three support flags is set. With none of them, the
            // row is absent rather than disabled.
            val autoLoadAtStartup = SwitchPreferenceCompat(activity)
            autoLoadAtStartup.key = TPConfig.autoLoadAtStartup.prefKey
            autoLoadAtStartup.setTitle(R.string.config_auto_load_at_startup)
            autoLoadAtStartup.setSummary(R.string.config_auto_load_at_startup_summary)
            setIcon(autoLoadAtStartup, EntypoIcon.LIST, ConfigColor.APP)
            autoLoadAtStartup.setDefaultValue(TPConfig.autoLoadAtStartup.defaultValue)
            root.addPreference(autoLoadAtStartup)
        }

        // --------------------------------
        // auto pager
        // --------------------------------
        val useAutoPager = SwitchPreferenceCompat(activity)
        useAutoPager.key = TPConfig.useAutoPager.prefKey
        useAutoPager.setTitle(R.string.config_auto_pager)
        useAutoPager.setSummary(R.string.config_auto_pager_summary)
        setIcon(useAutoPager, FontAwesomeIcon.REFRESH, ConfigColor.APP)
        useAutoPager.setDefaultValue(TPConfig.useAutoPager.defaultValue)
        // Auto pager is one of the rows kept on screen but locked for isたいぺん().
        if (editionTpe) {
            useAutoPager.isEnabled = false
        }
        root.addPreference(useAutoPager)

        // --------------------------------
        // conversation
        // --------------------------------
        if (edition.hasTwitterSupport) {
            // This header and its two rows exist only with Twitter support. Otherwise the screen
            // goes straight from the loading rows to the others header.
            val conversationCategory = PreferenceCategory(activity)
            conversationCategory.setTitle(R.string.pane_name_conversation)
            conversationCategory.key = "conversation"
            root.addPreference(conversationCategory)

            // The stored boolean is read back under TPConfig.showConversationFromBottom's key,
            // which this switch also uses.
            val showConversationFromBottom = SwitchPreferenceCompat(activity)
            showConversationFromBottom.key = TPConfig.showConversationFromBottom.prefKey
            showConversationFromBottom.setTitle(R.string.config_show_conversation_from_bottom)
            showConversationFromBottom.setSummary(R.string.config_show_conversation_from_bottom_summary)
            setIcon(showConversationFromBottom, EntypoIcon.FLOW_CASCADE, ConfigColor.APP)
            showConversationFromBottom.setDefaultValue(TPConfig.showConversationFromBottom.defaultValue)
            root.addPreference(showConversationFromBottom)

            val conversationSearchCount = ListPreference(activity)
            conversationSearchCount.key = TPConfig.conversationSearchCount.prefKey
            conversationSearchCount.setTitle(R.string.config_conversation_search_count)
            conversationSearchCount.setSummary(R.string.config_conversation_search_count_summary)
            // label to value
            val labelValuePairs = arrayOf(
                ("50" + getString(R.string.default_text)) to "50",
                "70" to "70",
                "100" to "100",
            )
            // Labels and values come from the same pairs, so their index alignment is built in.
            // The first label shows "50" followed by the default_text string, while its stored
            // value stays a plain "50".
            conversationSearchCount.setEntries(labelValuePairs.map { it.first }.toTypedArray())
            conversationSearchCount.setEntryValues(labelValuePairs.map { it.second }.toTypedArray())
            // The default is TPConfig's default turned into a String. It preselects an entry only
            // when that number is 50, 70 or 100.
            conversationSearchCount.setDefaultValue(TPConfig.conversationSearchCount.defaultValue.toString())
            setIcon(conversationSearchCount, EntypoIcon.DOWNLOAD, ConfigColor.APP)
            root.addPreference(conversationSearchCount)
        }

        // --------------------------------
        // others
        // --------------------------------
        val othersCategory = PreferenceCategory(activity)
        // This header appears in every edition, though some rows under it are edition-gated.
        othersCategory.setTitle(R.string.another_menu)
        othersCategory.key = "others"
        root.addPreference(othersCategory)

        // on/off: open link by tap
        if (edition.hasTwitterSupport) {
            // Opening links by tap exists only with Twitter support. The two custom-tab switches
            // below appear in every edition.
            val openUrlByTap = SwitchPreferenceCompat(activity)
            openUrlByTap.key = TPConfig.openUrlByTap.prefKey
            openUrlByTap.setTitle(R.string.config_open_link_by_tap)
            openUrlByTap.setSummary(R.string.config_open_link_by_tap_summary)
            setIcon(openUrlByTap, EntypoIcon.BROWSER, ConfigColor.APP)
            openUrlByTap.setDefaultValue(TPConfig.openUrlByTap.defaultValue)
            root.addPreference(openUrlByTap)
        }


        // on/off: use chrome custom tabs
        val useChromeCustomTabs = SwitchPreferenceCompat(activity)
        // Added for every edition and never disabled.
        useChromeCustomTabs.key = TPConfig.useChromeCustomTabs.prefKey
        useChromeCustomTabs.setTitle(R.string.config_open_link_with_internal_browser)
        useChromeCustomTabs.setSummary(R.string.config_open_link_with_internal_browser_summary)
        setIcon(useChromeCustomTabs, EntypoIcon.BROWSER, ConfigColor.APP)
        useChromeCustomTabs.setDefaultValue(TPConfig.useChromeCustomTabs.defaultValue)
        root.addPreference(useChromeCustomTabs)

        // on/off: open youtube link with Chrome Custom Tabs
        val openYoutubeInCustomTabs = SwitchPreferenceCompat(activity)
        openYoutubeInCustomTabs.key = TPConfig.openYoutubeInChromeCustomTabs.prefKey
        openYoutubeInCustomTabs.setTitle(R.string.config_open_youtube_link_with_internal_browser)
        openYoutubeInCustomTabs.setSummary(R.string.config_open_youtube_link_with_internal_browser_summary)
        setIcon(openYoutubeInCustomTabs, TPIcons.videoMarkYoutube)
        openYoutubeInCustomTabs.setDefaultValue(TPConfig.openYoutubeInChromeCustomTabs.defaultValue)
        // Locked, not hidden, for isたいぺん().
        if (editionTpe) {
            openYoutubeInCustomTabs.isEnabled = false
        }
        root.addPreference(openYoutubeInCustomTabs)

        // Unlike the disabled rows above, everything in this block is left out entirely when
        // isたいぺん() is true.
        if (!editionTpe) {
            // on/off: set read after shown
            val setReadAfterShown = SwitchPreferenceCompat(activity)
            setReadAfterShown.key = TPConfig.setReadAfterShown.prefKey
            // title
            setReadAfterShown.setTitleWithAppStyle(
                R.string.config_set_read_after_shown_ついぺん,
                R.string.config_set_read_after_shown_ぞーぺん,
                R.string.config_set_read_after_shown_たいぺん,
                edition)
            // summary
            setReadAfterShown.setSummaryWithAppStyle(
                R.string.config_set_read_after_shown_summary_ついぺん,
                R.string.config_set_read_after_shown_summary_ぞーぺん,
                R.string.config_set_read_after_shown_summary_たいぺん,
                edition)
            // icon
            setIcon(setReadAfterShown, EntypoIcon.NEWSPAPER, ConfigColor.APP)
            setReadAfterShown.setDefaultValue(TPConfig.setReadAfterShown.defaultValue)
            root.addPreference(setReadAfterShown)

            // quote tweet type
            if (edition.isFull()) {
                // Requires edition.isFull() as well as the enclosing non-たいぺん check, so both must
                // hold for this row to exist.
                val quoteTweetType = ListPreference(activity)
                quoteTweetType.key = TPConfig.quoteTweetType.prefKey
                quoteTweetType.setTitle(R.string.menu_quote_tweet)
                // ListPreference fills "%s" with the label of the currently selected entry, so the
                // summary tracks the choice.
                quoteTweetType.setSummary("%s")
                quoteTweetType.setEntries(arrayOf(
                    getString(R.string.menu_tweet_with_comment),
                    getString(R.string.menu_unofficial_retweet)
                ))
                // The stored values are fixed literals that readers compare against. The order
                // matches the labels: tweet with comment maps to "QuoteTweet", unofficial retweet
                // to "UnofficialRT".
                quoteTweetType.setEntryValues(arrayOf("QuoteTweet", "UnofficialRT"))
                // The TPConfig default preselects an entry only if it equals one of these two
                // strings.
                quoteTweetType.setDefaultValue(TPConfig.quoteTweetType.defaultValue)
                setIcon(quoteTweetType, TPIcons.retweet.icon, ConfigColor.APP)
                root.addPreference(quoteTweetType)
            }
        }
    }
}
