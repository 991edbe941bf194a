/*
 * Keeps the app's user settings in memory and moves them to and from the SharedPreferences reached
 * through PrefUtil. Most settings are ConfigValue holders in the companion object, shared by the
 * whole process, and each pairs a default with a key. load() refreshes them all in one pass, while
 * save() writes a chosen subset through one editor and then notifies BackupManager. Other settings
 * are getters that read preferences on every access, and some take their default from the edition
 * reported by the injected EditionDetector. load() also pushes derived values outward: the theme,
 * the status cache size, a mute cache reset and the HTTP/2 choice.
 */
package com.fennoria.shared_core

import android.annotation.SuppressLint
import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.fennoria.common.VolumeKeyFunction
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.CloudTranslationProviderType
import com.fennoria.domain.DraftFilter
import com.fennoria.domain.EditionType
import com.fennoria.domain.FuncColor
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain.ScrollPosTypeForGapFetch
import com.fennoria.domain.ScrollPosTypeForNewFetch
import com.fennoria.domain.SharePattern
import com.fennoria.domain.SideMenuBackgroundImageConfig
import com.fennoria.domain.Theme
import com.fennoria.domain.ThemeId
import com.fennoria.domain.ThemeName
import com.fennoria.domain.ThumbnailLayoutType
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.shared_api.ServiceFunctionProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.repository.MuteRepository
import com.fennoria.shared_core.theme.ThemePreference
import com.fennoria.shared_core.util.DailyCounterConfig
import com.fennoria.shared_core.util.FavLikeSelector

import com.fennoria.common.util.ConfigValue
import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import jp.quasatro.util.TkUtil
import jp.quasatro.util.loadBooleanValue
import jp.quasatro.util.loadFloatValueFromStringField
import jp.quasatro.util.loadIntValue
import jp.quasatro.util.loadIntValueFromStringField
import jp.quasatro.util.loadStringValue
import jp.quasatro.util.loadStringValueN
import jp.quasatro.util.saveBooleanValue
import jp.quasatro.util.saveIntValue
import jp.quasatro.util.saveIntValueAsString

import kotlin.math.max

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.User

/**
 * TwitPane設定
 */
@SuppressLint("ConstantLocale")
class TPConfig(private val logger: MyLogger) : KoinComponent {
    /**
     * Koin's inject delegates resolve lazily, so each provider is looked up only when a method
     * here first uses it.
     */
    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val mainUseCaseProvider: MainUseCaseProvider by inject()
    private val editionDetector: EditionDetector by inject()
    /**
     * This provider is resolved with this instance's logger passed as an injection parameter.
     */
    private val serviceFunctionProvider: ServiceFunctionProvider by inject {
        parametersOf(logger)
    }

    /**
     * Chooses which stored theme name applies right now by combining both stored names with the
     * device's dark mode state; load() hands the result to the current Theme.
     */
    fun getCurrentDarkOrMainThemeName(context: Context): ThemeName {
        val mainName = mainThemeName
        val darkName = darkThemeName

        val isDarkModeConfiguration = TkUtil.isDarkModeConfiguration(context)
        logger.ii("device: darkMode[$isDarkModeConfiguration]")
        // The dark name wins only when the device is in dark mode and the dark setting is not the
        // DARK_THEME_NAME_SAME_AS_MAIN_THEME marker; with dark mode on and the marker stored, or
        // with dark mode off, mainName is returned.
        val currentDarkOrMainThemeName = if (isDarkModeConfiguration && darkName != ThemePreference.DARK_THEME_NAME_SAME_AS_MAIN_THEME) darkName else mainName
        logger.dd {
            "currentDarkOrMainThemeName: $currentDarkOrMainThemeName"
        }
        return currentDarkOrMainThemeName
    }

    /**
     * Read from preferences on every access; when the key is absent the Dark theme's name is
     * returned.
     */
    val darkThemeName: ThemeName
        get() = ThemeName(PrefUtil.sharedPreferences.getString(KEY_DARK_THEME_NAME, ThemeId.Dark.themeName.rawValue)!!)

    val mainThemeName: ThemeName
        get() {
            // The fallback applies only when no main theme has been stored, and it depends on the
            // edition: たいぺん gets Tai, ぞーぺん gets CafeLatte, and every other edition gets Light.
            val defaultTheme = when (editionDetector.editionType) {
                EditionType.たいぺん   -> ThemeId.Tai
                EditionType.ぞーぺん  -> ThemeId.CafeLatte
                else                 -> ThemeId.Light
            }
            return ThemeName(PrefUtil.sharedPreferences.getString(KEY_MAIN_THEME_NAME, defaultTheme.themeName.rawValue)!!)
        }

    val tweetGetCount: Int
        get() {
            // Editions whose type reports isLight() default to 100 and all others to 30; the
            // default is turned into a string because this preference is stored as text.
            val defaultTweetGetCount = if (editionDetector.editionType.isLight()) {
                100
            } else {
                30
            }.toString()
            // Stored text that does not parse falls back to the edition default, so a stored "abc"
            // on a non-light edition yields 30.
            return loadIntValueFromStringField(PrefUtil.sharedPreferences, KEY_TWEET_GET_COUNT, defaultTweetGetCount)
        }

    /**
     * Builds a new ConfigValue on every call and fills it from preferences, so each caller gets
     * its own snapshot that nothing else updates.
     */
    fun isTopAdAreaMode(): ConfigValue<Boolean> {
        // The when lists every EditionType without an else branch, so adding an edition breaks
        // compilation here until its default is chosen; unless the user has stored a choice, only
        // the Full editions get the top ad area.
        val defaultValue = when (editionDetector.editionType) {
            EditionType.たいぺん,
            EditionType.ぞーぺん,
            EditionType.Light,
            EditionType.ついぺんリサーチ   -> false
            EditionType.FullPremium,
            EditionType.FullFree,
            EditionType.FullKindle -> true
        }
        val sharedPref = PrefUtil.sharedPreferences
        val topAdAreaMode = ConfigValue(defaultValue, KEY_TOP_AD_AREA_MODE)
        topAdAreaMode.loadBooleanValue(sharedPref)
        return topAdAreaMode
    }

    val volumeKeyDownFunction: VolumeKeyFunction
        get() {
            // The function is stored as the text of an integer and defaults to Volume's value;
            // text that is not a number reaches fromInt as null.
            val function = PrefUtil.sharedPreferences.getString(KEY_VOLUME_KEY_DOWN_FUNCTION, VolumeKeyFunction.Volume.value.toString())?.toIntOrNull()
            return VolumeKeyFunction.fromInt(function)
        }

    val volumeKeyUpFunction: VolumeKeyFunction
        get() {
            // Uses the same storage rule as the down key, under its own key.
            val function = PrefUtil.sharedPreferences
                .getString(KEY_VOLUME_KEY_UP_FUNCTION, VolumeKeyFunction.Volume.value.toString())?.toIntOrNull()
            return VolumeKeyFunction.fromInt(function)
        }

    val uploadImageQuality: Int
        get() {
            // Stored as text with a default of 90; non-numeric text also yields 90 through the
            // helper below.
            return loadIntValueFromStringField(PrefUtil.sharedPreferences, KEY_UPLOAD_IMAGE_QUALITY, "90")
        }

    val uploadImageSize: Int
        get() {
            // Stored as text with a default of 4000 and parsed the same way.
            return loadIntValueFromStringField(PrefUtil.sharedPreferences, KEY_UPLOAD_IMAGE_SIZE, "4000")
        }

    /**
     * Returns 0 when never written; the setter uses apply(), which updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    var lastRememberedAtLikeWithOfficialApp: Long
        get() = PrefUtil.sharedPreferences.getLong(KEY_LAST_REMEMBERED_AT_LIKE_WITH_OFFICIAL_APP, 0L)
        set(value) {
            val editor: SharedPreferences.Editor = PrefUtil.sharedPreferences.edit()
            editor.putLong(KEY_LAST_REMEMBERED_AT_LIKE_WITH_OFFICIAL_APP, value)
            editor.apply()
        }

    /**
     * Stored the same way as the like timestamp, under the retweet key.
     */
    var lastRememberedAtRetweetWithOfficialApp: Long
        get() = PrefUtil.sharedPreferences.getLong(KEY_LAST_REMEMBERED_AT_RETWEET_WITH_OFFICIAL_APP, 0L)
        set(value) {
            val editor: SharedPreferences.Editor = PrefUtil.sharedPreferences.edit()
            editor.putLong(KEY_LAST_REMEMBERED_AT_RETWEET_WITH_OFFICIAL_APP, value)
            editor.apply()
        }

    // 文字列で保存された数値を読み込む(数値でなければデフォルト値を使う)
    private fun loadIntValueFromStringField(pref: SharedPreferences, key: String, defaultValue: String): Int {
        // getString returns the default only when the key is absent; a value that is present but
        // not numeric lands in the catch, which logs it and parses the default instead, so the
        // default must itself be numeric or the second toInt throws. For example, a stored "12a"
        // with a default of "90" yields 90.
        val value = pref.getString(key, defaultValue)
        return try {
            value!!.toInt()
        } catch (e: NumberFormatException) {
            logger.e(e)
            defaultValue.toInt()
        }
    }

    /**
     * Refreshes every in-memory setting from preferences and applies side effects in other
     * components, and it returns true on every path shown. The thumbnail size preference packs two
     * values: the whole number goes to ProfileImage.thumbnailQuality, and its last three digits
     * become thumbnailSizeDip. A stored 1064 therefore gives a quality of 1064 and a size of 64.
     */
    fun load(): Boolean {
        val context = MyContext.context

        val sharedPref = PrefUtil.sharedPreferences

        // debugMode
        TkConfig.getDebugModeValue().loadBooleanValue(sharedPref)

        // updateFennoRia2Flag is called only after this flag has been read from preferences.
        enableDebugFennoRia2Mode.loadBooleanValue(sharedPref)
        mainUseCaseProvider.updateFennoRia2Flag()

        // theme
        Theme.currentTheme.setIdByThemeName(getCurrentDarkOrMainThemeName(context))

        // like rt like-color
        FavLikeSelector.load(sharedPref)

        // ハードウェアレンダリングを行わない
        disableImageHardwareRendering.loadBooleanValue(sharedPref)

        // IPv4を優先するか
        preferIPv4.loadBooleanValue(sharedPref)

        // フォントサイズ
        fontSizeList.loadIntValue(sharedPref)

        // 本文テキストを省略表示するまでの最大行数
        initialMaxLinesOfBodyText.loadIntValueFromStringField(sharedPref)

        useImageAlphaAnimation.loadBooleanValue(sharedPref)

        useSnackbarForLikeRTNotice.loadBooleanValue(sharedPref)

        useBlueskyViaAsSubs.loadBooleanValue(sharedPref)

        enablePinchZoom.loadBooleanValue(sharedPref)

        // ツイート確認
        showTweetConfirmDialog.loadBooleanValue(sharedPref)
        // Both visibility holders are lazy, so this access creates them if nothing has touched
        // them yet.
        mastodonInitialVisibility.loadStringValueN(sharedPref)
        misskeyInitialVisibility.loadStringValueN(sharedPref)
        showRtConfirmDialog.loadBooleanValue(sharedPref)
        showFavoriteConfirmDialog.loadBooleanValue(sharedPref)
        showEmojiReactionConfirmDialog.loadBooleanValue(sharedPref)

        showTabIcon.loadBooleanValue(sharedPref)

        showAccountOnTitle.loadBooleanValue(sharedPref)
        showAccountNameOnTitle.loadBooleanValue(sharedPref)
        showUnreadCountOnRightOfTitle.loadBooleanValue(sharedPref)
        enableAutoHideToolbar.loadBooleanValue(sharedPref)
        enableDebugDump.loadBooleanValue(sharedPref)

        useAutoPager.loadBooleanValue(sharedPref)
        useBackToTimeline.loadBooleanValue(sharedPref)

        // トレンド検索を新しいActivityで行うかどうか
        openNewActivityForTrendSearch.loadBooleanValue(sharedPref)

        // 検索結果の表示方式と表示内容
        showFollowCountOnSearchResult.loadBooleanValue(sharedPref)
        showFollowCountOnTL.loadBooleanValue(sharedPref)

        showSourceApp.loadBooleanValue(sharedPref)
        showRTOnTop.loadBooleanValue(sharedPref)
        showServerInfo.loadBooleanValue(sharedPref)
        ignoreUnsupportedMfm.loadBooleanValue(sharedPref)
        showMutualIcon.loadBooleanValue(sharedPref)

        // 絵文字の表示サイズ
        emojiSize.loadStringValue(sharedPref)
        customEmojiSizeForName.loadIntValueFromStringField(sharedPref)
        customEmojiSizeForBody.loadIntValueFromStringField(sharedPref)
        customEmojiSizeForReaction.loadIntValueFromStringField(sharedPref)
        emojiReactionsDefaultDisplayLimit.loadIntValueFromStringField(sharedPref)
        customEmojiSizeOnCustomEmojiPicker.loadIntValueFromStringField(sharedPref)
        isCustomEmojiPickerEnableImeOnStartup.loadBooleanValue(sharedPref)
        isCustomEmojiPickerAnimationEnabled.loadBooleanValue(sharedPref)
        isCustomEmojiPickerOneTapMode.loadBooleanValue(sharedPref)
        enableAnimationEmoji.loadBooleanValue(sharedPref)
        emojiAnimationDuration.loadIntValueFromStringField(sharedPref)
        emojiCountPerLineOnCustomEmojiPicker.loadIntValueFromStringField(sharedPref)

        blueskyActionButtonSizePercent.loadIntValueFromStringField(sharedPref)

        useScreenNameCompletion.loadBooleanValue(sharedPref)

        muteToReplyConversation.loadBooleanValue(sharedPref)
        muteToMessages.loadBooleanValue(sharedPref)

        downloadFilenameType.loadStringValueN(sharedPref)
        userStreamAnimationType.loadStringValue(sharedPref)
        showProfileOnUserListTimeline.loadBooleanValue(sharedPref)
        enableFastScroll.loadBooleanValue(sharedPref)
        showRateLimitOnTitle.loadBooleanValue(sharedPref)

        useOfficialAppForTweetOperation.loadBooleanValue(sharedPref)
        autoLoadAtStartup.loadBooleanValue(sharedPref)

        // リンクタップでURLを開くかどうか
        openUrlByTap.loadBooleanValue(sharedPref)

        // Chrome Custom Tabs
        useChromeCustomTabs.loadBooleanValue(sharedPref)
        openYoutubeInChromeCustomTabs.loadBooleanValue(sharedPref)

        // 既読マーク
        setReadAfterShown.loadBooleanValue(sharedPref)

        // ツイート入力欄
        showRemainTweetLength.loadBooleanValue(sharedPref)
        countTweetAs280.loadBooleanValue(sharedPref)

        // フリック更新
        enablePullToRefresh.loadBooleanValue(sharedPref)

        showReplyUserThumbnail.loadBooleanValue(sharedPref)

        // On Full editions the stored showLinkArea preference is never read and the value is
        // forced to false; save() does not write this setting, so the stored value itself stays
        // unchanged.
        if (editionDetector.editionType.isFull()) {
            showLinkArea.value = false
        } else {
            showLinkArea.loadBooleanValue(sharedPref)
        }
        linkThumbnailSizePercent.loadIntValueFromStringField(sharedPref)
        showTimelineQuoteCount.loadBooleanValue(sharedPref)

        // 固定されたツイートを表示するか
        showPinnedTweets.loadBooleanValue(sharedPref)

        boldName.loadBooleanValue(sharedPref)
        hideMyNumbers.loadBooleanValue(sharedPref)
        hideOtherNumbers.loadBooleanValue(sharedPref)
        wrapNameLine.loadBooleanValue(sharedPref)

        liveTweetMode.loadBooleanValue(sharedPref)

        useV2TweetPost.loadBooleanValue(sharedPref)

        // ロケール
        locale.loadStringValue(sharedPref)

        // 引用ツイートの種別
        quoteTweetType.loadStringValue(sharedPref)

        // ツイートのフォントサイズ
        tweetFontSize.loadFloatValueFromStringField(sharedPref)

        // 投稿後のバナー広告を常に表示するかどうか
        alwaysShowAfterComposedBannerAd.loadBooleanValue(sharedPref)

        // 日単位のカウンタ
        dailySubmitCount.load()
        // The daily counters read their own storage through their own load() and do not use the
        // sharedPref passed elsewhere here.
        dailyInterstitialAdImpCount.load()

        // 保存レコード数
        saveRecordCountForTimeline.loadIntValueFromStringField(sharedPref)
        saveRecordCountWithoutTimeline.loadIntValueFromStringField(sharedPref)
        // The status cache has a single size limit, so it takes the larger of the two counts;
        // timelines at 1000 and the rest at 3000 set the cache to 3000.
        val saveRecordCount = max(saveRecordCountForTimeline.value, saveRecordCountWithoutTimeline.value)
        serviceFunctionProvider.setStatusCacheMaxSize(saveRecordCount)

        // 会話検索数
        misskeyUseSinceIdLimitHours.loadIntValueFromStringField(sharedPref)
        conversationSearchCount.loadIntValueFromStringField(sharedPref)

        // 行間
        lineSpacing.loadIntValueFromStringField(sharedPref)

        // サムネイルレイアウトタイプ
        thumbnailLayoutType.loadIntValue(sharedPref)

        // サムネイルサイズ
        multiPhotoSizePercent.loadIntValueFromStringField(sharedPref)
        // This must be read after multiPhotoSizePercent and thumbnailLayoutType, because the
        // migration below decides from both of them.
        singlePhotoSizePercent.loadIntValueFromStringField(sharedPref)
        // A value of 999 marks a single-photo size that was never set, so it is derived from the
        // multi-photo size, normally by doubling it. The one exception is the default 50 under any
        // layout other than FennoRiaOriginal, which becomes 80. So 50 with FennoRiaOriginal gives
        // 100, 50 with TwitterOfficialAppNew gives 80, and 40 gives 80 under any layout. save()
        // does not write singlePhotoSizePercent, so the result stays in memory and this runs again
        // on each load while the stored value is unset.
        if (singlePhotoSizePercent.isDefaultValue()) {
            // 1枚用サイズが未設定なので複数枚用サイズから移行する
            val newSize = if (multiPhotoSizePercent.value == 50) {
                if (thumbnailLayoutType.value != ThumbnailLayoutType.FennoRiaOriginal.rawValue) {
                    // TwitPane標準以外のモードでは80%とする
                    80
                } else {
                    multiPhotoSizePercent.value * 2
                }
            } else {
                multiPhotoSizePercent.value * 2
            }
            singlePhotoSizePercent.value = newSize
            logger.dd { "サムネイル画像サイズ(1枚)を移行する: ${multiPhotoSizePercent.value} => ${singlePhotoSizePercent.value}" }
        }

        // 画面の向き
        screenOrientation.loadIntValueFromStringField(sharedPref)
        // The swipe distance and the side menu background choice are both stored as text-encoded
        // integers.
        swipeRefreshTriggerDistanceDip.loadIntValueFromStringField(sharedPref)
        sideMenuBackgroundImage.loadIntValueFromStringField(sharedPref)

        // タブ自動更新間隔（秒）
        tabAutoReloadIntervalSec.loadIntValueFromStringField(sharedPref)

        // 下部ツールバーの自動隠しを有効化
        autoHideBottomToolbar.loadBooleanValue(sharedPref)
        autoHideBottomToolbarWhenScrollingDown.loadBooleanValue(sharedPref)

        // トレンドの地域取得にGPSを使うかどうか
        useGPSToGetTrendLocation.loadBooleanValue(sharedPref)
        // Both the message and conversation orderings default to showing from the bottom.
        showNewMessageFromBottom.loadBooleanValue(sharedPref)
        showConversationFromBottom.loadBooleanValue(sharedPref)

        // 画像URLを表示するかどうか
        showImageUrl.loadBooleanValue(sharedPref)

        // フォロワー数バーを表示する
        showFollowersCountBar.loadBooleanValue(sharedPref)

        // インライン翻訳リンクを表示する
        showInlineTranslationLink.loadBooleanValue(sharedPref)

        // クラウド翻訳を使う
        useCloudTranslation.loadBooleanValue(sharedPref)
        useCloudTranslationTrial.loadBooleanValue(sharedPref)
        // The provider type and the share pattern are kept as raw strings and mapped to enums only
        // when read, as sharePattern does.
        cloudTranslationProviderType.loadStringValue(sharedPref)

        // ツイート共有パターン
        sharePatternValue.loadStringValue(sharedPref)

        // クラウド翻訳後にML Kit翻訳を行う
        useMLKitTranslationAfterCloudTranslation.loadBooleanValue(sharedPref)

        // 長いバナーを表示する
        showLongBanner.loadBooleanValue(sharedPref)

        // 添付画像の表示
        displaySensitiveImagesAsBlur.loadBooleanValue(sharedPref)
        displayAllImagesAsBlur.loadBooleanValue(sharedPref)

        // サムネイルを丸めるかどうか
        useRoundedThumbnail.loadBooleanValue(sharedPref)

        // サムネイルサイズ
        val localThumbnailSizeDip = loadIntValueFromStringField(sharedPref, thumbnailSizeDip.prefKey, thumbnailSizeDip.defaultValue.toString())
        // サムネイル品質もここでロードする
        ProfileImage.setThumbnailQuality(localThumbnailSizeDip)
        // サムネイルサイズの品質部分を除去する(下3桁とする)
        thumbnailSizeDip.value = localThumbnailSizeDip % 1000

        // The mute rules are reloaded first and the mute status-id cache is cleared right after,
        // so no result cached under the earlier rules is kept.
        MuteRepository.getInstance().load(sharedPref)
        sharedUtilProvider.clearMuteStatusIdCache()

        // FuncColor, the bottom toolbar and the tap menus each read their own keys from the same
        // preferences object.
        FuncColor.load(sharedPref)

        BottomToolbarConfig.load(sharedPref, editionDetector.editionType)

        // Each service has its own tap menu repository keyed by a separate JSON preference, and
        // save() writes all four back.
        tapMenuButtonConfigForTwitter.loadTapMenuShortcutButtonConfig(sharedPref)
        tapMenuButtonConfigForMastodon.loadTapMenuShortcutButtonConfig(sharedPref)
        tapMenuButtonConfigForMisskey.loadTapMenuShortcutButtonConfig(sharedPref)
        tapMenuButtonConfigForBluesky.loadTapMenuShortcutButtonConfig(sharedPref)

        // HTTP/2.0
        val useHttp2 = "HTTP/2.0" == sharedPref.getString(KEY_PREFER_PROTOCOL_20140417, if (FeatureSwitch.isFennoRia2Tier()) "HTTP/2.0" else "HTTP/1.1")
        // The default protocol is HTTP/2 only in the FennoRia2 tier. If the state reported back
        // differs from the one requested, the main OkHttpClient and the Coil loader are rebuilt.
        // When the two already agree, nothing is rebuilt.
        val useHttp2Result = serviceFunctionProvider.setPreferHttp2(useHttp2)
        if (useHttp2 != useHttp2Result) {
            // Main用OkHttpClientの状態がHTTP/2と不一致なので再構成を行う
            val mainOkHttpClientProvider = context.asMainOkHttpClientProvider()
            mainOkHttpClientProvider.rebuildOkHttpClientAndCoilLoader()

            // 適用確認
            logger.dd { "Protocols(Main): ${mainOkHttpClientProvider.provideOkHttpClient.protocols.joinToString(",")}" }
        }

        // No failure is reported to the caller; every path returns true.
        return true
    }



    /**
     * Writes back only the settings listed below, so any other ConfigValue changed in memory is
     * not persisted by this call. All puts go into one editor and are committed together by
     * apply(), which returns before the disk write finishes, and then BackupManager is told that
     * the data changed.
     */
    fun save(): Boolean {
        val startTimeMills = System.currentTimeMillis()

        // コンテキスト取得
        val context = MyContext.context

        logger.d { "config save: start ----------------------------------------" }

        // 保存本体/開始
        val editor: SharedPreferences.Editor = PrefUtil.sharedPreferences.edit()

        // Each value must be written in the type that load() reads it with. fontSizeList uses
        // saveIntValue to match loadIntValue, while lineSpacing and the emoji sizes below use
        // saveIntValueAsString to match loadIntValueFromStringField. A mismatch makes
        // SharedPreferences throw ClassCastException when a typed getter meets a value stored as
        // another type.
        fontSizeList.saveIntValue(editor)

        // 行間
        lineSpacing.saveIntValueAsString(editor)

        // 下部ツールバーの自動隠しを有効化
        autoHideBottomToolbar.saveBooleanValue(editor)
        autoHideBottomToolbarWhenScrollingDown.saveBooleanValue(editor)

        // トレンドの地域取得にGPSを使うかどうか
        useGPSToGetTrendLocation.saveBooleanValue(editor)

        // プロフィールを表示するかどうか
        showProfileOnUserListTimeline.saveBooleanValue(editor)

        // 画面表示
        liveTweetMode.saveBooleanValue(editor)
        // The live mode and long banner flags are saved here, although load() reads many more
        // display flags than this method writes.
        showLongBanner.saveBooleanValue(editor)

        customEmojiSizeForName.saveIntValueAsString(editor)
        customEmojiSizeForBody.saveIntValueAsString(editor)
        customEmojiSizeForReaction.saveIntValueAsString(editor)
        customEmojiSizeOnCustomEmojiPicker.saveIntValueAsString(editor)
        isCustomEmojiPickerEnableImeOnStartup.saveBooleanValue(editor)
        isCustomEmojiPickerAnimationEnabled.saveBooleanValue(editor)
        isCustomEmojiPickerOneTapMode.saveBooleanValue(editor)

        emojiCountPerLineOnCustomEmojiPicker.saveIntValueAsString(editor)

        blueskyActionButtonSizePercent.saveIntValueAsString(editor)

        // Debug mode is written through the same shared holder that load() reads it into.
        TkConfig.getDebugModeValue().saveBooleanValue(editor)

        // 下部ツールバーのボタン配置保存
        BottomToolbarConfig.save(editor)

        //region TAP_MENU_BUTTON_CONFIG
        // タップメニューのボタン設定保存
        tapMenuButtonConfigForTwitter.saveTapMenuButtonConfig(editor)
        tapMenuButtonConfigForMastodon.saveTapMenuButtonConfig(editor)
        tapMenuButtonConfigForMisskey.saveTapMenuButtonConfig(editor)
        tapMenuButtonConfigForBluesky.saveTapMenuButtonConfig(editor)
        //endregion

        // ミュート設定保存
        MuteRepository.getInstance().save(editor)

        // Elapsed time is logged before and after apply(), which separates the cost of building
        // the edits from the cost of committing them.
        logger.dWithElapsedTime({" [{elapsed}ms] config save: x1"}, startTimeMills)

        // 保存を終える
        editor.apply()

        logger.dWithElapsedTime({" [{elapsed}ms] config save: done"}, startTimeMills)


        // onDataChanged : バックアップ対象データ変更を BackupManagerに通知する（データバックアップを行う）
        setDataChangedBackupManager(context)

        // Returns true on every path.
        return true
    }

    /**
     * Holds a snapshot of four display settings, each defaulting to the companion's current value
     * when the instance is built. As a data class its equals compares all four fields, so
     * comparing two snapshots taken at different times shows whether any of them changed. Because
     * it is nested rather than inner, it can reach only companion members.
     */
    data class ComposeAwareConfig(
        val fontSize: Int = fontSizeList.value,
        val thumbnailLayoutType: ThumbnailLayoutType = thumbnailLayoutTypeValue,
        val multiPhotoSizePercentValue: Int = multiPhotoSizePercent.value,
        val singlePhotoSizePercentValue: Int = singlePhotoSizePercent.value,
    )

    /**
     * Holds the process-wide settings and key constants, so every TPConfig instance and every
     * other caller share the same values.
     */
    companion object {
        val disableImageHardwareRendering = ConfigValue(false, "DisableImageHardwareRendering")
        val preferIPv4 = ConfigValue(false, "PreferIPv4Address")
        val fontSizeList = ConfigValue(100, "FontSize")
        val initialMaxLinesOfBodyText = ConfigValue(12, "InitialMaxLinesOfBodyText")
        const val initialMaxLinesOfBodyTextNotEllipsis = 99999  // 省略しない場合に多めに表示しておく
        val customEmojiSizeOnCustomEmojiPicker = ConfigValue(100, KEY_CUSTOM_EMOJI_SIZE_ON_CUSTOM_EMOJI_PICKER)
        val emojiCountPerLineOnCustomEmojiPicker = ConfigValue(7, "EmojiCountPerLineOnCustomEmojiPicker")

        val blueskyActionButtonSizePercent = ConfigValue(100, KEY_BLUESKY_ACTION_BUTTON_SIZE_PERCENT)

        val enableDebugFennoRia2Mode = ConfigValue(false, "EnableDebugTwitPane2Mode")

        val enableDebugDump = ConfigValue(false, "EnableDebugDump")

        // 保存レコード数
        val saveRecordCountForTimeline = ConfigValue(1000, "SaveRecordCountForTimeline")
        /**
         * Both counts default to 1000, and load() hands the larger of the two to the status cache.
         */
        val saveRecordCountWithoutTimeline = ConfigValue(1000, "SaveRecordCountWithoutTimeline")

        // MisskeyでsinceIdを使う期限(時間)
        val misskeyUseSinceIdLimitHours = ConfigValue(3, "MisskeyUseSinceIdLimitHours")

        private const val CONFIG_KEY_LAST_REVISION = "LastRevision"

        /**
         * Returns defValue when no revision has been stored; saveLastRevision writes the same key
         * with apply().
         */
        fun getLastRevision(defValue: Int): Int {
            return PrefUtil.sharedPreferences.getInt(CONFIG_KEY_LAST_REVISION, defValue)
        }

        fun saveLastRevision(revision: Int) {
            val editor: SharedPreferences.Editor = PrefUtil.sharedPreferences.edit()
            editor.putInt(CONFIG_KEY_LAST_REVISION, revision)
            editor.apply()
        }

        /**
         * Persists only the font size through its own editor, without the full save() or the
         * backup notification.
         */
        fun saveFontSize() {
            val editor: SharedPreferences.Editor = PrefUtil.sharedPreferences.edit()
            fontSizeList.saveIntValue(editor)
            editor.apply()
        }

        /**
         * After the key is removed, the next read finds no cached Mastodon clients.
         */
        fun clearMastodonClientsCache() {
            val editor: SharedPreferences.Editor = PrefUtil.sharedPreferences.edit()
            editor.remove(KEY_MASTODON_CLIENTS)
            editor.apply()
        }

        val conversationSearchCount = ConfigValue(50, "ConversationSearchCount")

        val useImageAlphaAnimation = ConfigValue(false, "UseImageAlphaAnimation")

        val useSnackbarForLikeRTNotice = ConfigValue(true, "UseSnackbarForLikeRTNotice")

        val useBlueskyViaAsSubs = ConfigValue(false, "UseBlueskyViaAsSubs")

        val showTweetConfirmDialog = ConfigValue(true, "ShowTweetConfirmDialog")

        /**
         * Created on first access through lazy; load() reads it, so after load() it holds the
         * stored value.
         */
        val mastodonInitialVisibility by lazy { ConfigValue("public", "InitialVisibility") }

        val misskeyInitialVisibility by lazy { ConfigValue("public", "MisskeyInitialVisibility") }

        val showTabIcon = ConfigValue(true, "ShowTabIcon")

        val useAutoPager = ConfigValue(true, "UseAutoPager")

        /**
         * The interval is in seconds, so the default of 1800 is 30 minutes.
         */
        val tabAutoReloadIntervalSec = ConfigValue(1800, "TabReloadIntervalSec")
        val useBackToTimeline = ConfigValue(true, "UseBackToTimeline")

        val enableFastScroll = ConfigValue(false, "EnableFastScroll")
        /**
         * After load() this holds only the last three digits of the stored number; the full number
         * goes to ProfileImage.thumbnailQuality.
         */
        val thumbnailSizeDip = ConfigValue(48, "ThumbSize")

        val quoteTweetType = ConfigValue("QuoteTweet", "QuoteTweetType")

        val userStreamAnimationType = ConfigValue("Default", "UserStreamAnimationType")

        val lineSpacing = ConfigValue(0, "LineSpacing")

        /**
         * The layout is stored as the enum's integer rawValue, and thumbnailLayoutTypeValue maps
         * it back.
         */
        val thumbnailLayoutType = ConfigValue(ThumbnailLayoutType.TwitterOfficialAppNew.rawValue, "ThumbnailLayoutType")

        /**
         * The default of 50 is also the value that the single-photo migration in load() handles
         * specially.
         */
        val multiPhotoSizePercent = ConfigValue(50, "PhotoSize")
        val singlePhotoSizePercent = ConfigValue(999, "OnePhotoSize") // 未設定は999とする
        val screenOrientation = ConfigValue(-1, "ScreenOrientation")    // オートローテーションが設定される

        val showRateLimitOnTitle = ConfigValue(false, "ShowRateLimitOnTitle")

        val useOfficialAppForTweetOperation = ConfigValue(true, "UseOfficialAppForTweetOperation")

        val autoLoadAtStartup = ConfigValue(true, "AutoLoadAtStartup")

        val showAccountOnTitle = ConfigValue(true, "ShowAccountOnTitle")
        val showAccountNameOnTitle = ConfigValue(false, "ShowAccountNameOnTitle")
        val showUnreadCountOnRightOfTitle = ConfigValue(false, "ShowUnreadCountOnRightOfTitle")

        // ツールバー自動隠しを有効化する
        val enableAutoHideToolbar = ConfigValue(true, "EnableAutoHideToolbar")

        // ツイート確認
        val showRtConfirmDialog = ConfigValue(true, "ShowRtConfirmDialog")

        val showFavoriteConfirmDialog = ConfigValue(true, "ShowFavoriteConfirmDialog")

        val showEmojiReactionConfirmDialog = ConfigValue(false, "ShowEmojiReactionConfirmDialog")

        val enablePinchZoom = ConfigValue(true, "EnablePinchZoom")

        // 表示後に既読にするか
        val setReadAfterShown = ConfigValue(false, "SetReadAfterShown")

        val showRemainTweetLength = ConfigValue(true, "ShowRemainTweetLength")

        /**
         * The default is computed once, on first access: it is true unless TkUtil reports a
         * Japanese locale, so a later locale change in the same process does not change the
         * default.
         */
        val countTweetAs280 by lazy {
            ConfigValue(!TkUtil.isJapanLocale(), "CountTweetAs280")
        }

        val enablePullToRefresh = ConfigValue(true, "EnablePullToRefresh")

        val showReplyUserThumbnail = ConfigValue(true, "ShowReplyUserThumbnail")

        /**
         * load() forces this to false on Full editions, whatever is stored.
         */
        val showLinkArea = ConfigValue(true, "ShowLinkArea")

        val linkThumbnailSizePercent = ConfigValue(100, "LinkThumbnailSize")

        val showTimelineQuoteCount = ConfigValue(true, "ShowTimelineQuoteCount")

        // 固定されたツイートを表示する
        val showPinnedTweets = ConfigValue(true, "ShowPinnedTweets")

        val boldName = ConfigValue(false, "BoldName")

        val hideMyNumbers = ConfigValue(false, "HideMyNumbers")

        val hideOtherNumbers = ConfigValue(false, "HideOtherNumbers")

        val wrapNameLine = ConfigValue(true, "WrapNameLine")

        val showFollowCountOnSearchResult = ConfigValue(false, "ShowFollowCountOnSearchResult")

        val showFollowCountOnTL = ConfigValue(false, "ShowFollowCountOnTL")

        val showSourceApp = ConfigValue(true, "ShowSourceApp")

        val showRTOnTop = ConfigValue(true, "showRTOnTop")

        val showServerInfo = ConfigValue(true, "showServerInfo")

        val ignoreUnsupportedMfm = ConfigValue(true, "IgnoreUnsupportedMfm")

        val showMutualIcon = ConfigValue(false, "ShowMutualIcon")

        // トレンド検索を新しいActivityで行うかどうか
        val openNewActivityForTrendSearch = ConfigValue(true, "OpenNewActivityForTrendSearch")

        // リンクタップでURLを開くかどうか
        val openUrlByTap = ConfigValue(true, "OpenLinkByTap")

        // Chrome Custom Tabsでリンクを開く
        val useChromeCustomTabs = ConfigValue(true, "UseChromeCustomTabs")
        // YouTubeをChrome Custom Tabsで開くかどうか
        val openYoutubeInChromeCustomTabs = ConfigValue(false, "openYoutubeInChromeCustomTabs")

        // ツイートのフォントサイズ
        val tweetFontSize = ConfigValue(100f, "TweetFontSize")

        // 投稿後のバナー広告を常に表示するかどうか
        val alwaysShowAfterComposedBannerAd = ConfigValue(false, "AlwaysShowAfterComposedBannerAd")

        /** ツイート投稿回数 */
        val dailySubmitCount = DailyCounterConfig("DailySubmitCount")

        /** インタースティシャル広告表示回数 */
        val dailyInterstitialAdImpCount = DailyCounterConfig("DailyInterstitialAdImpCount")

        // 広告キャンペーンカウンタ
        fun getAdFreeCampaignExecutedCount(): Int {
            // Only read here, and it returns 0 when nothing has been stored.
            return PrefUtil.sharedPreferences.getInt("AdFreeCampaignExecutedCount", 0)
        }

        // ライブ表示モード
        val liveTweetMode = ConfigValue(false, "LiveTweetMode")

        // v2投稿を使う
        val useV2TweetPost = ConfigValue(false, "UseV2TweetPost")

        /**
         * There is one repository per service, each keyed by its own JSON preference, and load()
         * and save() both handle all four.
         */
        val tapMenuButtonConfigForTwitter = TapMenuButtonConfigRepository("TapMenuButtonFunctionsJson")
        val tapMenuButtonConfigForMastodon = TapMenuButtonConfigRepository("MastodonTapMenuButtonFunctionsJson")
        val tapMenuButtonConfigForMisskey = TapMenuButtonConfigRepository("MisskeyTapMenuButtonFunctionsJson")
        val tapMenuButtonConfigForBluesky = TapMenuButtonConfigRepository("BlueskyTapMenuButtonFunctionsJson")

        // 下部ツールバー自動隠し
        val autoHideBottomToolbar = ConfigValue(true, "AutoHideBottomToolbar")
        /**
         * The key ends in "ScrollDown" rather than matching the property name; saved data is found
         * only by this exact string.
         */
        val autoHideBottomToolbarWhenScrollingDown = ConfigValue(false, "AutoHideBottomToolbarWhenScrollDown")

        // トレンドの地域取得にGPSを使う
        val useGPSToGetTrendLocation = ConfigValue(false, "UseGPSToGetTrendLocation")

        // ダイレクトメッセージの表示の向き
        val showNewMessageFromBottom = ConfigValue(true, "ShowNewMessageFromBottom")

        // 会話の表示の向き
        val showConversationFromBottom = ConfigValue(true, "ShowConversationFromBottom")

        // ロケール
        val locale = ConfigValue<String?>(null, "locale")

        // 画像URLを表示する
        val showImageUrl = ConfigValue(false, "ShowImageUrl")

        // フォロワー数バーを表示する
        val showFollowersCountBar = ConfigValue(false, "ShowFollowersCountBar")

        // インライン翻訳リンクを表示する
        val showInlineTranslationLink = ConfigValue(true, "ShowInlineTranslationLink")

        // クラウド翻訳を使う
        val useCloudTranslation = ConfigValue(false, "UseCloudTranslation")
        val useCloudTranslationTrial = ConfigValue(true, "UseCloudTranslationTrial")
        /**
         * Stored as the provider's raw string value, with All as the default.
         */
        val cloudTranslationProviderType = ConfigValue(CloudTranslationProviderType.All.rawValue, "CloudTranslationProvider")

        // ツイート共有パターン
        val sharePatternValue = ConfigValue(SharePattern.Full.rawValue, "SharePattern")

        // クラウド翻訳後にML Kit翻訳を行う
        val useMLKitTranslationAfterCloudTranslation = ConfigValue(false, "UseMLKitTranslationAfterCloudTranslation")

        // 絵文字の表示サイズ
        val emojiSize = ConfigValue("Medium", "EmojiSize")
        /**
         * These keys differ in case and wording from the property names, as customEmojiSizeForBody
         * uses "CustomEmojiSize"; stored values are found only by these exact strings, so changing
         * a key loses what users saved.
         */
        val customEmojiSizeForName = ConfigValue(100, "customEmojiSizeForName")
        val customEmojiSizeForBody = ConfigValue(100, "CustomEmojiSize")
        val customEmojiSizeForReaction = ConfigValue(100, "customEmojiSizeForReaction")
        val emojiReactionsDefaultDisplayLimit = ConfigValue(5, "EmojiReactionsDefaultDisplayLimit")
        val isCustomEmojiPickerEnableImeOnStartup = ConfigValue(true, "CustomEmojiPickerEnableImeOnStartup")
        val isCustomEmojiPickerAnimationEnabled = ConfigValue(true, "CustomEmojiPickerAnimationEnabled")
        val isCustomEmojiPickerOneTapMode = ConfigValue(true, "CustomEmojiPickerOneTapMode")

        val enableAnimationEmoji = ConfigValue(true, "EnableAnimationEmoji")
        val emojiAnimationDuration = ConfigValue(5000, "EmojiAnimationDuration")

        val showProfileOnUserListTimeline = ConfigValue(true, "ShowProfileOnUserListTimeline")

        val swipeRefreshTriggerDistanceDip = ConfigValue(32, "SwipeRefreshTriggerDistanceDip")

        val useRoundedThumbnail = ConfigValue(true, "UseRoundedThumbnail")

        val displaySensitiveImagesAsBlur = ConfigValue(true, "DisplaySensitiveImagesAsBlur")
        val displayAllImagesAsBlur = ConfigValue(false, "DisplayAllImagesAsBlur")

        /**
         * Defaults to showing the profile background and is loaded as a text-encoded integer.
         */
        val sideMenuBackgroundImage = ConfigValue(SideMenuBackgroundImageConfig.SHOW_BACKGROUND_OF_PROFILE.rawValue, "SideMenuBackgroundImage")

        // 長いバナーを表示する
        val showLongBanner = ConfigValue(true, "ShowLongBanner")

        /**
         * The profile banner to show: the long 1500x500 one while showLongBanner is on, else the
         * iPad retina one.
         */
        fun getProfileBannerURL(user: User): String? =
            if (showLongBanner.value) user.profileBanner1500x500URL else user.profileBannerIPadRetinaURL

        val useScreenNameCompletion = ConfigValue(true, "UseScreenNameCompletion")

        val muteToReplyConversation = ConfigValue(false, "MuteToReplyConversation")

        val muteToMessages = ConfigValue(false, "MuteToMessages")

        /**
         * Holds the string value, which downloadFilenameTypeValue maps to the enum on each read.
         */
        val downloadFilenameType = ConfigValue(DownloadFilenameType.WITH_SCREEN_NAME.value, "DownloadFilenameType")

        /**
         * These keys belong to settings that are read through getters or helper functions instead
         * of being cached in ConfigValue holders.
         */
        private const val KEY_MAIN_THEME_NAME = "Theme"
        private const val KEY_DARK_THEME_NAME = "DarkTheme"
        private const val KEY_TWEET_GET_COUNT = "TweetGetCount"
        private const val KEY_TOP_AD_AREA_MODE = "TopAdAreaMode"
        private const val KEY_VOLUME_KEY_DOWN_FUNCTION = "VolumeKeyDownFunction"
        private const val KEY_VOLUME_KEY_UP_FUNCTION = "VolumeKeyUpFunction"
        private const val KEY_HIDE_COMPOSE_REPLY_AREA_BY_DEFAULT = "HideComposeReplyAreaByDefault"
        private const val KEY_DRAFT_FILTER = "DraftFilter"
        private const val KEY_MASTODON_CLIENTS = "MastodonClients"
        private const val KEY_UPLOAD_IMAGE_QUALITY = "UploadImageQuality"
        private const val KEY_UPLOAD_IMAGE_SIZE = "UploadImageSize"
        private const val KEY_PREFER_PROTOCOL_20140417 = "PreferProtocol20140417"
        private const val KEY_CUSTOM_EMOJI_SIZE_ON_CUSTOM_EMOJI_PICKER = "CustomEmojiPickerEmojiSizePercent"
        private const val KEY_BLUESKY_ACTION_BUTTON_SIZE_PERCENT = "BlueskyActionButtonSizePercent"
        private const val KEY_SCROLL_POS_AFTER_ACQUIRED_NEW_TWEET = "ScrollPosAfterAcquiredNewTweet"
        private const val KEY_SCROLL_POS_AFTER_ACQUIRED_GAP = "ScrollPosAfterAcquiredGap"
        private const val KEY_PASSPHRASE = "Passphrase"
        private const val KEY_MOVIE_PLAYER_INITIAL_MUTE = "MoviePlayerInitialMute"
        private const val KEY_MOVIE_PLAYER_TRACK_SELECTION_MODE = "MoviePlayerTrackSelectionMode"
        private const val KEY_MOVIE_PLAYER_REPEATING = "MoviePlayerRepeating"
        private const val KEY_LAST_REMEMBERED_AT_LIKE_WITH_OFFICIAL_APP = "LastRememberedAtLikeWithOfficialApp"
        private const val KEY_LAST_REMEMBERED_AT_RETWEET_WITH_OFFICIAL_APP = "LastRememberedAtRetweetWithOfficialApp"

        /**
         * BackupManager.dataChanged() only asks Android to schedule a backup pass for this app;
         * the backup runs later, not during this call.
         */
        fun setDataChangedBackupManager(context: Context) {
            BackupManager(context).dataChanged()
        }

        /**
         * Read on every access; with nothing stored, the filter is DraftAndPostHistory.
         */
        val draftFilter: DraftFilter
            get() = PrefUtil.sharedPreferences.getString(KEY_DRAFT_FILTER, DraftFilter.DraftAndPostHistory.rawValue).run {
                DraftFilter.fromString(this)
            }

        fun saveDraftFilter(draftFilter: DraftFilter) {
            val editor: SharedPreferences.Editor = PrefUtil.sharedPreferences.edit()
            editor.putString(KEY_DRAFT_FILTER, draftFilter.rawValue)
            editor.apply()
        }

        /**
         * Setting it: the core-ktx edit block applies its changes asynchronously because commit is
         * not requested.
         */
        var savedPassphrase: String
            get() = PrefUtil.sharedPreferences.getString(KEY_PASSPHRASE, "") ?: ""
            set(value) {
                PrefUtil.sharedPreferences.edit {
                    putString(KEY_PASSPHRASE, value)
                }
            }

        /**
         * Depends on emojiSize as loaded by load(): every size except "Device" turns it on,
         * including the default "Medium".
         */
        val showTwitterEmoji: Boolean
            get() {
                return "Device" != emojiSize.value
            }

        val isHideComposeReplyAreaByDefault: Boolean
            get() {
                // False when nothing has been stored.
                return PrefUtil.sharedPreferences.getBoolean(KEY_HIDE_COMPOSE_REPLY_AREA_BY_DEFAULT, false)
            }

        // ScrollPosTypeForNewFetch: 最新ツイート取得後の挙動
        val scrollPosTypeForNewFetch: ScrollPosTypeForNewFetch
            get() = PrefUtil.sharedPreferences.getString(KEY_SCROLL_POS_AFTER_ACQUIRED_NEW_TWEET, "${ScrollPosType.Bottom.rawValue}")
                ?.toIntOrNull()
                .let { ScrollPosTypeForNewFetch.fromInt(it ?: ScrollPosType.Bottom.rawValue) }

        // ScrollPosTypeForGapFetch: ギャップ取得後の挙動
        val scrollPosTypeForGapFetch: ScrollPosTypeForGapFetch
            get() = PrefUtil.sharedPreferences.getString(KEY_SCROLL_POS_AFTER_ACQUIRED_GAP, "${ScrollPosType.Bottom.rawValue}")
                ?.toIntOrNull()
                .let { ScrollPosTypeForGapFetch.fromInt(it ?: ScrollPosType.Bottom.rawValue) }

        /**
         * Mapped from the stored string on each access, so it always follows the current in-memory
         * value.
         */
        val downloadFilenameTypeValue: DownloadFilenameType get() {
            return DownloadFilenameType.fromString(downloadFilenameType.value)
        }

        /**
         * Mapped on each access from the string that load() read into sharePatternValue.
         */
        val sharePattern: SharePattern get() {
            return SharePattern.fromRawValue(sharePatternValue.value)
        }

        /**
         * Starting muted is off unless it has been stored as on.
         */
        val isMoviePlayerInitialMute: Boolean
            get() = PrefUtil.sharedPreferences.getBoolean(KEY_MOVIE_PLAYER_INITIAL_MUTE, false)

        /**
         * Falls back to Auto's raw value when nothing is stored, then maps the string to the enum.
         */
        fun getMoviePlayerTrackSelectionMode(): MoviePlayerTrackSelectionMode {
            return MoviePlayerTrackSelectionMode.fromRawValue(PrefUtil.sharedPreferences.getString(KEY_MOVIE_PLAYER_TRACK_SELECTION_MODE, MoviePlayerTrackSelectionMode.Auto.rawValue))
        }
        fun setMoviePlayerTrackSelectionMode(value: MoviePlayerTrackSelectionMode) {
            PrefUtil.sharedPreferences.edit {
                putString(KEY_MOVIE_PLAYER_TRACK_SELECTION_MODE, value.rawValue)
            }
        }

        /**
         * Repeating defaults to on when the key is absent.
         */
        val isMoviePlayerRepeating: Boolean
            get() = PrefUtil.sharedPreferences.getBoolean(KEY_MOVIE_PLAYER_REPEATING, true)

        /**
         * A value of 0 means no adjustment and gives a scale of 1; any other value is a
         * percentage, so 120 gives 1.2 and 80 gives 0.8.
         */
        val lineSpacingScale get() = lineSpacing.value.let {
            if (it == 0) 1f else it / 100f
        }

        /**
         * Converts the stored integer to the enum on every read.
         */
        val thumbnailLayoutTypeValue get() = ThumbnailLayoutType.fromInt(thumbnailLayoutType.value)

        /**
         * True for every layout except FennoRiaOriginal, including the default
         * TwitterOfficialAppNew.
         */
        val isThumbnailLayoutTypeRounded get() = (thumbnailLayoutTypeValue != ThumbnailLayoutType.FennoRiaOriginal)
    }
}
