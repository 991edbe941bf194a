/*
 * Builds the settings screen for composing and publishing posts by appending categories and
 * preference widgets to the given PreferenceScreen, one after another, in the order they should
 * appear. The edition of the hosting ConfigActivity, the SDK level and a flavor flag decide which
 * items are added. Switch and list items store their values through the preference framework under
 * either a TPConfig prefKey or a literal key string. Items without a key act as buttons: they open
 * a visibility dialog, call the injected ServiceFunctionProvider, or launch Android's per-channel
 * notification settings. The logger and the provider are resolved lazily from the hosting
 * activity.
 */
package com.fennoria.config_impl.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import androidx.activity.ComponentActivity
import com.fennoria.config_impl.ConfigColor
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.public_resource.R
import com.fennoria.shared_api.ServiceFunctionProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SharedUtil
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon
import com.atermenji.android.iconicdroid.icon.IconicIcon
import jp.quasatro.util.MyLogger
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

/**
 * The only override is addPreferenceContents, which ConfigFragmentBase is expected to call with
 * the root screen to fill; this class keeps no state beyond the two lazy properties below.
 */
class PublishSettingsFragment : ConfigFragmentBase() {
    /**
     * Lazy, so the cast runs at first use rather than at construction; at that point the fragment
     * must be attached to a ConfigActivity, otherwise the cast throws.
     */
    private val logger: MyLogger by lazy { (activity as ConfigActivity).logger }
    /**
     * Koin resolves this on first access, and parametersOf(logger) forces the lazy logger then
     * too; in this class that only happens inside the two タイッツー click listeners.
     */
    private val serviceFunctionProvider: ServiceFunctionProvider by inject { parametersOf(logger) }

    /**
     * The notification channel Settings constants used further down are only reached behind the
     * SDK_INT >= O check, which is why this lint warning is suppressed.
     */
    @SuppressLint("InlinedApi")
    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {
        // The activity parameter must really be a ConfigActivity at runtime, or this cast throws before
        // any preference is added.
        val configActivity = activity as ConfigActivity
        // Every edition check below reads this one value, so the same fragment produces a
        // different set of items for each edition.
        val edition = configActivity.edition

        // カテゴリ：UI
        val categoryUi = PreferenceCategory(activity)
        // Items below are added to root, not to this category, so grouping on screen comes only
        // from the order of addPreference calls; moving a block moves it to another category's
        // section.
        categoryUi.title = "UI"
        categoryUi.key = "UI"
        root.addPreference(categoryUi)

        run {
            // ツイートフォントサイズ TPConfig.tweetFontSize
            val preference = ListPreference(activity)
            preference.key = TPConfig.tweetFontSize.prefKey
            preference.setTitle(R.string.config_tweet_font_size)
            // "%s" makes ListPreference show the currently selected entry label as the summary,
            // e.g. stored value "120" shows "120%".
            preference.summary = "%s"
            // Each pair keeps a label next to its stored value, so the two arrays built from it
            // below always have the same length and index order, which ListPreference requires.
            val entries = arrayOf("60%" to "60","80%" to "80","100%" to "100","120%" to "120","150%" to "150","200%" to "200")
            preference.entries = entries.map { it.first }.toTypedArray()
            preference.entryValues = entries.map { it.second }.toTypedArray()
            preference.setDefaultValue(TPConfig.tweetFontSize.defaultValue.toFloat().toInt().toString())
            setIcon(preference, FontAwesomeIcon.TEXT_WIDTH, ConfigColor.APP)
            root.addPreference(preference)
        }

        // 残りツイート文字数表示 TPConfig.showRemainTweetLength
        run {
            val preference = SwitchPreferenceCompat(activity)
            preference.key = TPConfig.showRemainTweetLength.prefKey
            // Three edition-specific string resources are passed together with edition, so the
            // title wording can follow the running edition; the summary below works the same way.
            preference.setTitleWithAppStyle(
                R.string.config_show_remain_tweet_length_ついぺん,
                R.string.config_show_remain_tweet_length_ぞーぺん,
                R.string.config_show_remain_tweet_length_たいぺん,
                edition,
            )
            preference.setSummaryWithAppStyle(
                R.string.config_show_remain_tweet_length_summary_ついぺん,
                R.string.config_show_remain_tweet_length_summary_ぞーぺん,
                R.string.config_show_remain_tweet_length_summary_たいぺん,
                edition,
            )
            setIcon(preference, EntypoIcon.PROGRESS_2, ConfigColor.APP)
            preference.setDefaultValue(TPConfig.showRemainTweetLength.defaultValue)
            root.addPreference(preference)
        }

        // ツイートを280文字として扱う設定 TPConfig.countTweetAs280
        if (edition.isFull()) {
            val preference = SwitchPreferenceCompat(activity)
            preference.key = TPConfig.countTweetAs280.prefKey
            preference.setTitle(R.string.config_count_tweet_length_as_280)
            preference.setSummary(R.string.config_count_tweet_length_as_280_summary)
            setIcon(preference, EntypoIcon.PROGRESS_2, ConfigColor.APP)
            preference.setDefaultValue(TPConfig.countTweetAs280.defaultValue)
            root.addPreference(preference)
        }

        // Fediverseサービス投稿時の可視性のアカウント毎の初期値設定
        if (edition.hasFediverseSupport) {
            // A preference screen with no key persists nothing and is used only as a clickable row
            // that opens a dialog.
            val preference = preferenceManager.createPreferenceScreen(activity)
            preference.setTitle(R.string.config_initial_visibility_per_account)
            preference.setSummary(R.string.config_initial_visibility_per_account_summary)
            setIcon(preference, EntypoIcon.HOME, ConfigColor.APP)
            // Returning true from the listener tells the preference framework the click was
            // handled.
            preference.setOnPreferenceClickListener {
                // Fediverse初期Visibility設定ダイアログ表示
                ShowFediverseInitialVisibilitySettingsDialogPresenter(this).showDialog()
                true
            }
            root.addPreference(preference)
        }

        // リプライ可能範囲の初期値設定
        if (edition.hasタイッツーSupport) {
            val preference = preferenceManager.createPreferenceScreen(activity)
            preference.title = "リプライ可能範囲の初期値"
            preference.summary = "アカウント毎にリプライ可能範囲の初期値を設定します"
            setIcon(preference, EntypoIcon.HOME, ConfigColor.APP)
            preference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The first click here is what resolves the lazy serviceFunctionProvider, with
                // this fragment passed as the dialog host.
                serviceFunctionProvider.showTaittsuuInitialリプライ可能範囲SettingsDialog(this)
                true
            }
            root.addPreference(preference)
        }

        // リプライを可能にする種類の初期値設定
        if (edition.hasタイッツーSupport) {
            val preference = preferenceManager.createPreferenceScreen(activity)
            preference.title = "リプライを可能にする種類の初期値"
            preference.summary = "アカウント毎にリプライを可能にする種類の初期値を設定します"
            setIcon(preference, EntypoIcon.HOME, ConfigColor.APP)
            preference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Same pattern as the previous item, but it opens the dialog for the initial kinds
                // of accounts allowed to reply.
                serviceFunctionProvider.showTaittsuuInitialリプライ可能種類SettingsDialogPresenter(this)
                true
            }
            root.addPreference(preference)
        }

        // ツイート内容確認ダイアログ表示 TPConfig.showTweetConfirmDialog
        run {
            val preference = SwitchPreferenceCompat(activity)
            preference.key = TPConfig.showTweetConfirmDialog.prefKey
            preference.setTitleWithAppStyle(
                R.string.config_show_tweet_confirm_dialog_title_ついぺん,
                R.string.config_show_tweet_confirm_dialog_title_ぞーぺん,
                R.string.config_show_tweet_confirm_dialog_title_たいぺん,
                edition,
            )
            preference.setSummaryWithAppStyle(
                R.string.config_show_tweet_confirm_dialog_summary_ついぺん,
                R.string.config_show_tweet_confirm_dialog_summary_ぞーぺん,
                R.string.config_show_tweet_confirm_dialog_summary_たいぺん,
                edition,
            )
            setIcon(preference, TPIcons.newTweet.icon, ConfigColor.APP)
            preference.setDefaultValue(TPConfig.showTweetConfirmDialog.defaultValue)
            root.addPreference(preference)
        }

        // アクションバーのツイートボタン表示 ShowActionbarTweetButton
        if (edition.hasPublishFeature) {
            val preference = SwitchPreferenceCompat(activity)
            preference.key = "ShowActionbarTweetButton"
            preference.setTitleWithAppStyle(
                R.string.config_show_actionbar_tweet_button_ついぺん,
                R.string.config_show_actionbar_tweet_button_ぞーぺん,
                R.string.config_show_actionbar_tweet_button_たいぺん,
                edition,
            )
            preference.setSummaryWithAppStyle(
                R.string.config_show_actionbar_tweet_button_summary_ついぺん,
                R.string.config_show_actionbar_tweet_button_summary_ぞーぺん,
                R.string.config_show_actionbar_tweet_button_summary_たいぺん,
                edition,
            )
            setIcon(preference, TPIcons.sendButton.icon, ConfigColor.APP)
            // Defaults to off, unlike the mushroom button below, which defaults to on.
            preference.setDefaultValue(false)
            root.addPreference(preference)
        }

        // きのこボタン表示 ShowMushroomButton
        run {
            val preference = SwitchPreferenceCompat(activity)
            preference.key = "ShowMushroomButton"
            preference.setTitle(R.string.config_show_mushroom_button)
            preference.setSummary(R.string.config_show_mushroom_button_summary)
            setIcon(preference, EntypoIcon.PICTURE, ConfigColor.APP)
            preference.setDefaultValue(true)
            root.addPreference(preference)
        }

        // リプライエリアを最初は非表示にする
        run {
            val preference = SwitchPreferenceCompat(activity)
            // A literal key rather than a TPConfig entry, so renaming it orphans values already
            // saved on devices.
            preference.key = "HideComposeReplyAreaByDefault"
            preference.setTitle(R.string.config_hide_publish_reply_area_by_default_title)
            preference.setSummary(R.string.config_hide_publish_reply_area_by_default_summary)
            setIcon(preference, EntypoIcon.REPLY, ConfigColor.APP)
            preference.setDefaultValue(false)
            root.addPreference(preference)
        }

        // 投稿後にバナー広告を常に表示する
        run {
            val preference = SwitchPreferenceCompat(activity)
            preference.key = TPConfig.alwaysShowAfterComposedBannerAd.prefKey
            preference.setTitle(R.string.config_show_after_published_banner_ad_title)
            preference.setSummary(R.string.config_show_after_published_banner_ad_title_summary)
            // Uses ConfigColor.AD instead of APP, which is the only item here with that colour.
            setIcon(preference, EntypoIcon.BAG, ConfigColor.AD)
            preference.setDefaultValue(TPConfig.alwaysShowAfterComposedBannerAd.defaultValue)
            root.addPreference(preference)
        }

        // カテゴリ：画像アップロード
        val categoryImage = PreferenceCategory(activity)
        categoryImage.setTitle(R.string.config_image_uploading_category)
        categoryImage.key = "image_upload"
        root.addPreference(categoryImage)

        // 画像アップロードサイズ
        run {
            // Labels and stored values are the same strings, so the saved value is the chosen
            // number as text, e.g. "2000"; the default "4000" is the largest choice.
            val preference = ListPreference(activity)
            preference.key = "UploadImageSize"
            preference.setTitle(R.string.config_upload_image_size_title)
            setIcon(preference, EntypoIcon.CAMERA, ConfigColor.APP)
            val entries = arrayOf("800", "1000", "2000", "4000")
            val entryValues = arrayOf("800", "1000", "2000", "4000")
            preference.entries = entries
            preference.entryValues = entryValues
            preference.setDefaultValue("4000")
            // A fixed summary resource, not "%s", so the current choice is not shown in the
            // summary.
            preference.setSummary(R.string.config_upload_image_size_summary)
            root.addPreference(preference)
        }

        // 画像品質の設定
        run {
            val imageQuality = ListPreference(activity)
            imageQuality.key = "UploadImageQuality"
            imageQuality.setTitle(R.string.config_upload_image_quality_title)
            setIcon(imageQuality, EntypoIcon.CAMERA, ConfigColor.APP)
            // The three label resources are matched by index to "70", "90" and "100" below;
            // reordering either list swaps which label saves which value. The default "90"
            // therefore shows the second label.
            val entries = listOf(
                R.string.upload_image_quality_good,
                R.string.upload_image_quality_better,
                R.string.upload_image_quality_best,
            ).map { getString(it) }.toTypedArray()
            val entryValues = arrayOf("70", "90", "100")
            imageQuality.entries = entries
            imageQuality.entryValues = entryValues
            imageQuality.setDefaultValue("90")
            imageQuality.setSummary(R.string.config_upload_image_quality_summary)
            root.addPreference(imageQuality)
        }

        // ギャラリーから画像を選択するときのアクション
        run {
            val picker = ListPreference(activity)
            picker.key = "GalleryAction"
            picker.setTitle(R.string.config_gallery_action)
            picker.setSummary(R.string.config_gallery_action_summary)
            setIcon(picker, EntypoIcon.PICTURE, ConfigColor.APP)
            // The string array resource must have exactly two items, in the same order as the two
            // action strings below, for labels and values to line up.
            val entries = configActivity.resources.getStringArray(R.array.config_gallery_actions)
            // The stored value is the Intent action string itself, so whatever reads
            // "GalleryAction" can pass it straight to an Intent; the default is GET_CONTENT.
            val entryValues = arrayOf("android.intent.action.PICK", "android.intent.action.GET_CONTENT")
            picker.entries = entries
            picker.entryValues = entryValues
            picker.setDefaultValue("android.intent.action.GET_CONTENT")
            root.addPreference(picker)
        }

        // カテゴリ：その他
        val categoryOthers = PreferenceCategory(activity)
        categoryOthers.setTitle(R.string.another_menu)
        categoryOthers.key = "others"
        root.addPreference(categoryOthers)

        // ライブツイートモード TPConfig.liveTweetMode
        run {
            val preference = SwitchPreferenceCompat(activity)
            preference.key = TPConfig.liveTweetMode.prefKey
            preference.setTitleWithAppStyle(
                R.string.config_live_tweet_mode_title_ついぺん,
                R.string.config_live_tweet_mode_title_ぞーぺん,
                R.string.config_live_tweet_mode_title_たいぺん,
                edition,
            )
            preference.setSummaryWithAppStyle(
                R.string.config_live_tweet_mode_summary_ついぺん,
                R.string.config_live_tweet_mode_summary_ぞーぺん,
                R.string.config_live_tweet_mode_summary_たいぺん,
                edition,
            )
            // Its title and summary come from edition-specific resources, like the other
            // *WithAppStyle items.
            setIcon(preference, TPIcons.hashtagIcon, ConfigColor.APP)
            preference.setDefaultValue(TPConfig.liveTweetMode.defaultValue)
            root.addPreference(preference)
        }

        // Screen-name completion is hidden only in the たいぺん edition; every other edition gets it.
        if (!edition.isたいぺん()) {
            // ユーザ名補完の使用 TPConfig.useScreenNameCompletion
            val preference = SwitchPreferenceCompat(activity)
            preference.key = TPConfig.useScreenNameCompletion.prefKey
            preference.setTitle(R.string.config_use_screen_name_completion)
            preference.setSummary(R.string.config_use_screen_name_completion_summary)
            setIcon(preference, IconicIcon.AT, ConfigColor.APP)
            preference.setDefaultValue(TPConfig.useScreenNameCompletion.defaultValue)
            root.addPreference(preference)
        }

        // 自動保存件数の設定
        run {
            val autoSaveCount = ListPreference(activity)
            autoSaveCount.key = "AutoSaveCount"
            autoSaveCount.setTitle(R.string.config_auto_save_count)
            autoSaveCount.setSummary("%s")
            setIcon(autoSaveCount, EntypoIcon.SAVE, ConfigColor.APP)
            // The first entry stores "0" under a localized label instead of a number; other labels
            // are the numbers themselves. The default "3" selects the third entry.
            val entries = arrayOf(
                getString(R.string.config_auto_save_count_none) to "0",
                "1" to "1",
                "3" to "3",
                "5" to "5",
                "10" to "10",
            )
            autoSaveCount.entries = entries.map { it.first }.toTypedArray()
            autoSaveCount.entryValues = entries.map { it.second }.toTypedArray()
            autoSaveCount.setDefaultValue("3")
            root.addPreference(autoSaveCount)
        }

        // 通知チャンネルの設定画面は Android 8.0 以降のみ
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // ツイートの通知設定表示ボタン
            if (edition.isFull()) {
                // The title is built as "<notification category>(<tweet pane name>)"; the two toot
                // and note buttons below follow the same pattern with their own pane names.
                val preferenceShowNotificationButton = preferenceManager.createPreferenceScreen(activity)
                preferenceShowNotificationButton.title = getString(R.string.config_notification_category) +
                    "(" + getString(R.string.pane_name_tweet) + ")"
                setIcon(preferenceShowNotificationButton, 
                    EntypoIcon.RSS,
                    ConfigColor.APP,
                )
                preferenceShowNotificationButton.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Opens the system screen for one notification channel; the action needs both
                    // the channel id and the app package extras, and "channel_tweet" must equal
                    // the id used when the channel was created, or the screen has no matching
                    // channel to show.
                    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "channel_tweet")
                    // Inside this listener, activity refers to the method parameter, not
                    // Fragment.activity, so the package name is read from the ConfigActivity
                    // checked at the top of this method.
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    startActivity(intent)
                    true
                }
                root.addPreference(preferenceShowNotificationButton)
            }

            // トゥートの通知設定表示ボタン
            if (edition.hasFediverseSupport) {
                val preferenceShowNotificationButton = preferenceManager.createPreferenceScreen(activity)
                preferenceShowNotificationButton.title = getString(R.string.config_notification_category) +
                    "(" + getString(R.string.pane_name_toots) + ")"
                // Passes ServiceType.Mastodon along with the base icon, so this row gets a
                // service-specific icon, unlike the tweet row, which uses plain setIcon.
                setIconWithServiceIcon(preferenceShowNotificationButton, 
                    EntypoIcon.RSS,
                    ConfigColor.APP,
                    ServiceType.Mastodon,
                )
                preferenceShowNotificationButton.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    // "channel_toot" must match the channel id registered for toot notifications
                    // for this screen to open the right channel.
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "channel_toot")
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    startActivity(intent)
                    true
                }
                root.addPreference(preferenceShowNotificationButton)
            }

            // ノートの通知設定表示ボタン
            if (edition.hasFediverseSupport) {
                val preferenceShowNotificationButton = preferenceManager.createPreferenceScreen(activity)
                preferenceShowNotificationButton.title = getString(R.string.config_notification_category) +
                    "(" + getString(R.string.pane_name_notes) + ")"
                // Same as the toot button, but with ServiceType.Misskey and the "channel_note"
                // channel.
                setIconWithServiceIcon(preferenceShowNotificationButton, 
                    EntypoIcon.RSS,
                    ConfigColor.APP,
                    ServiceType.Misskey,
                )
                preferenceShowNotificationButton.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "channel_note")
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    startActivity(intent)
                    true
                }
                root.addPreference(preferenceShowNotificationButton)
            }
        }

        // Both conditions are required: the full edition and a flavor constant from SharedUtil; if
        // either is false the V2 posting switch is not shown, and the stored value stays as it
        // was.
        if (edition.isFull() && SharedUtil.flavorConstants.isEnableV2APIDefaultConsumeKey()) {
            // V2ツイート投稿の有効化 TPConfig.useV2TweetPost
            val preference = SwitchPreferenceCompat(activity)
            preference.key = TPConfig.useV2TweetPost.prefKey
            preference.setTitle(R.string.config_v2_tweet_post_title)
            preference.setSummary(R.string.config_v2_tweet_post_summary)
            setIcon(preference, TPIcons.v2TweetPostMode.icon, ConfigColor.APP)
            // The default comes from TPConfig, so the switch's initial state always matches the
            // value the config code falls back to.
            preference.setDefaultValue(TPConfig.useV2TweetPost.defaultValue)
            root.addPreference(preference)
        }
    }
}
