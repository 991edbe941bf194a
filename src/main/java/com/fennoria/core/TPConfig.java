/*
 * Holds the app's settings as public static fields, filled from SharedPreferences by load and
 * partly written back by save. load reads each key with a default. It also pushes values into
 * other classes' static state (ThemeColor, DBConfig, Mute, FuncColor, BottomToolbar,
 * MyAlertDialog, the HTTP client) and clears the mute status cache. save writes back only font
 * size, line spacing, the bottom toolbar, the tap menu as JSON, a few booleans and the mute
 * settings, then notifies BackupManager. Many numbers are stored as strings and parsed with a
 * fallback, and several getters read preferences on every call instead of caching a field.
 */
package com.fennoria.core;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.fennoria.common.util.PrefUtil;
import com.fennoria.core.util.FavLikeSelector;
import com.fennoria.db_api.DBConfig;
import com.fennoria.domain.BottomToolbar;
import com.fennoria.domain.FuncColor;
import com.fennoria.domain.Mute;
import com.fennoria.domain.ProfileImage;
import com.fennoria.domain.TapMenuShortCutButtonAction;
import com.fennoria.domain.ThemeColor;
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherConfig;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.AlternativeHttpClientImpl;
import twitter4j.User;

// Twitpane設定クラス
//   SharedPreferenceを読み書きします。
public class TPConfig {
    /**
     * Sizes both tap menu arrays and caps how many JSON entries load reads and save writes, so
     * changing it changes the stored JSON layout.
     */
    public static final int TAP_MENU_BUTTON_COUNT = 7;

    /**
     * Unlike most numeric settings this is stored with putInt under "FontSize", and load passes
     * the current value as its default, so a missing key keeps 100.
     */
    public static int fontSizeList = 100; // リストのフォントサイズ
    /**
     * Stored as a string ("" + lineSpacing in save) and read back through
     * loadIntValueFromStringField with default 0.
     */
    public static int lineSpacing;

    /**
     * Order matters here: ThemeColor.theme is set before FuncColor.load receives it, Mute.load
     * runs before the mute cache is cleared, and initTapMenuButton resets the tap menu before
     * stored JSON overwrites it. Parse errors are logged and leave defaults or earlier values in
     * place.
     */
    static public boolean load(Context context) {

        SharedPreferences pref = PrefUtil.getSharedPreferences(context);

        // ----------------------------------------------------------------
        // 全般
        // ----------------------------------------------------------------

        // テーマ
        String theme = pref.getString("Theme", "Light");
        // FuncColor.load further down is passed this theme code, so it must be assigned first.
        ThemeColor.theme = ThemeColor.themeStringToThemeCode(theme);

        // ハードウェアレイヤ
        disableHardwareLayer = pref.getBoolean("DisableHardwareLayer", false);
        
        // DB設定
        DBConfig.useRawDataStoreRealm = pref.getBoolean("UseRawDataStoreRealm", true);
        
        // IPv4アドレス優先
        preferIPv4 = pref.getBoolean("PreferIPv4Address", false);

        // ふぁぼ/いいね の設定
        FavLikeSelector.load(pref);
        
        // フォントサイズ
        fontSizeList = pref.getInt("FontSize", fontSizeList);

        // 画像のアルファアニメーション
        useImageAlphaAnimation = pref.getBoolean("UseImageAlphaAnimation", false);

        // 画像のピンチズーム
        enablePinchZoom = pref.getBoolean("EnablePinchZoom", true);

        // 書き込み確認
        showTweetConfirmDialog = pref.getBoolean("ShowTweetConfirmDialog", true);
        // RT確認
        showRtConfirmDialog = pref.getBoolean("ShowRtConfirmDialog", true);
        // ふぁぼ確認
        showFavoriteConfirmDialog = pref.getBoolean("ShowFavoriteConfirmDialog", false);

        // true ... タブにアイコンを表示
        showTabIcon = pref.getBoolean("ShowTabIcon", true);

        // Title Bar にユーザ名表示
        showAccountOnTitle = pref.getBoolean("ShowAccountOnTitle", true);
        // Title Bar にユーザスクリーンネーム表示
        showAccountNameOnTitle = pref.getBoolean("ShowAccountNameOnTitle", false);

        // Title Bar に未読件数を表示
        showUnreadCountOnRightOfTitle = pref.getBoolean("ShowUnreadCountOnRightOfTitle", false);

        // ツールバーの自動非表示
        enableAutoHideToolbar = pref.getBoolean("EnableAutoHideToolbar", true);

        // デバッグモード
        TkConfig.debugMode = pref.getBoolean("DebugMode", TkConfig.debugMode);

        // ミュート設定
        Mute.load(pref);
        // Runs right after Mute.load so no cached mute result from the earlier settings survives a
        // reload.
        AppCache.sMuteStatusIdCache.evictAll();

        // タブ自動リロード間隔
        tabAutoReloadIntervalSec = loadIntValueFromStringField(pref, "TabReloadIntervalSec", "1800");

        // Func Color
        FuncColor.load(pref, ThemeColor.theme);
        
        // 下部ツールバー
        BottomToolbar.load(pref);

        // ----------------------------------------------------------------
        // タップメニュー
        // ----------------------------------------------------------------
        // JSON 保存
        final String tapMenuButtonFunctionsJson = pref.getString("TapMenuButtonFunctionsJson", null);
        // 初期化処理はここで行う
        initTapMenuButton();
        // Without stored JSON, the defaults set by initTapMenuButton stay as they are.
        if (tapMenuButtonFunctionsJson != null) {
            // 新設定のロード
            try {
                // If the string is not a JSON array, the catch below logs it and every slot keeps
                // its default.
                JSONArray jsonArray = new JSONArray(tapMenuButtonFunctionsJson);
                // Reads at most min(length, 7) entries: an array of 5 fills slots 0 to 4, slots 5
                // and 6 keep their defaults, and entries past 7 are ignored.
                for (int i=0; i < jsonArray.length() && i < TAP_MENU_BUTTON_COUNT; ++i) {
                    // A non-object entry throws here; slots already read keep their new values and
                    // the rest keep defaults.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // A missing "func" key falls back to NONE's raw value.
                    tapMenuButtonFunctions[i] = TapMenuShortCutButtonAction.fromInt(jsonObject.optInt("func", TapMenuShortCutButtonAction.NONE.getRawValue()));
                    // save omits this key for a null name, so the null fallback of optString
                    // restores null on load.
                    tapMenuButtonTwiccaPluginPackageNames[i] = jsonObject.optString("twicca_plugin_package_name", null);
                }
            } catch (JSONException e) {
                // The error is only logged; load goes on and still returns true.
                MyLog.e(e);
            }
        }



        // ----------------------------------------------------------------
        // フレンドタイムライン
        // ----------------------------------------------------------------

        // フレンドタイムラインに表示する最大件数
        saveRecordCountForTimeline = loadIntValueFromStringField(pref,"SaveRecordCountForTimeline", "500");


        // ----------------------------------------------------------------
        // フレンド以外
        // ----------------------------------------------------------------

        // フレンドTL以外に表示する最大件数
        saveRecordCountWithoutTimeline = loadIntValueFromStringField(pref,"SaveRecordCountWithoutTimeline", "300");




        // ----------------------------------------------------------------
        // 設定ロード
        // ----------------------------------------------------------------

        autoHideBottomToolbar = pref.getBoolean("AutoHideBottomToolbar", true);
        // The key ends in "ScrollDown" while the field ends in "ScrollingDown"; save writes the
        // same key, so the two must be kept in step.
        autoHideBottomToolbarWhenScrollingDown = pref.getBoolean("AutoHideBottomToolbarWhenScrollDown", false);

        useGPSToGetTrendLocation = pref.getBoolean("UseGPSToGetTrendLocation", false);

        showNewMessageFromBottom = pref.getBoolean("ShowNewMessageFromBottom", true);

        // The fallback is the field's current value, so a missing key leaves it unchanged rather
        // than resetting it, as with DebugMode above.
        enableDebugDump = pref.getBoolean("EnableDebugDump", enableDebugDump);

        useAutoPager = pref.getBoolean("UseAutoPager", true);

        useBackToTimeline = pref.getBoolean("UseBackToTimeline", true);

        openNewActivityForTrendSearch = pref.getBoolean("OpenNewActivityForTrendSearch", false);
        
        showFollowCountOnSearchResult = pref.getBoolean("ShowFollowCountOnSearchResult", false);
        
        showFollowCountOnTL = pref.getBoolean("ShowFollowCountOnTL", false);

        showSourceApp = pref.getBoolean("ShowSourceApp", true);

        showMutualIcon = pref.getBoolean("ShowMutualIcon", false);

        showReplyUserThumbnail = pref.getBoolean("ShowReplyUserThumbnail", true);

        wrapNameLine = pref.getBoolean("WrapNameLine", true);

        enableFastScroll = pref.getBoolean("EnableFastScroll", false);

        showRateLimitOnTitle = pref.getBoolean("ShowRateLimitOnTitle", false);

        autoLoadAtStartup = pref.getBoolean("AutoLoadAtStartup", true);

        // Use "OpenLinkByTap".
        openUrlByTap = pref.getBoolean("OpenLinkByTap", true);

        // Use "UseChromeCustomTabs".
        useChromeCustomTabs = pref.getBoolean("UseChromeCustomTabs", true);

        // UserStream 自動スクロール
        autoScrollOnUserStreamNewStatus = pref.getBoolean("UserStreamAutoScrollOnNewStatus", false);

        // UserStream 自動スクロールFABボタン
        showUserStreamAutoScrollButton = pref.getBoolean("ShowUserStreamAutoScrollButton", true);

        // UserStream スクロールの自動切り替え
        autoSwitchUserStreamScrolling = pref.getBoolean("UserStreamAutoSwitchScrolling", true);

        // UserStream KeepScreenOn
        keepScreenOnUserStream = pref.getBoolean("UserStreamKeepScreenOn", true);

        // 表示後に既読にする
        setReadAfterShown = pref.getBoolean("SetReadAfterShown", false);

        // 文字数カウント表示
        showRemainTweetLength = pref.getBoolean("ShowRemainTweetLength", true);

        // Twitter Media URL HTTPS
        MediaUrlDispatcherConfig.INSTANCE.setUseTwitterMediaURLHttps(pref.getBoolean("UseTwitterMediaURLHttps", true));

        // MaterialDesignダイアログは v4.4.4 以前のみ
        if (Build.VERSION.SDK_INT <= 19) {
            // Only on SDK 19 and below is the stored preference read; the dialog flag gets its
            // inverse, so a stored true sets sUseOriginalDialog to false.
            useMaterialDesignDialog = pref.getBoolean("UseMaterialDesignDialog", true);
            MyAlertDialog.sUseOriginalDialog = !useMaterialDesignDialog;
        }else{
            // On newer SDKs the flag is forced to true and useMaterialDesignDialog keeps its
            // previous value, default true.
            MyAlertDialog.sUseOriginalDialog = true;
        }

        // プルダウンしてリフレッシュ
        enablePullToRefresh = pref.getBoolean("EnablePullToRefresh", true);

        // Read here but not written by save, like most settings in this method.
        refreshTimelineAfterTweet = pref.getBoolean("RefreshTimelineAfterTweet", false);

        // ライブ更新
        liveTweetMode = pref.getBoolean("LiveTweetMode", false);

        // 言語設定
        locale = pref.getString("locale", null);

        // 引用ツイートの種類
        quoteTweetType = pref.getString("QuoteTweetType", "QuoteTweet");

        // ツイートフォントサイズ
        final String sTweetFontSize = pref.getString("TweetFontSize", "100");
        // On an unparsable string tweetFontSize keeps its previous value instead of falling back
        // to 100, unlike the int settings.
        try {
            tweetFontSize = Float.parseFloat(sTweetFontSize);
        } catch (NumberFormatException e) {
            MyLog.e(e);
        }

        // アイコンサイズ
        int avatarThumbSize = loadIntValueFromStringField(pref,"ThumbSize", "48");
        // The full stored value goes to ProfileImage, but only the value modulo 1000 becomes the
        // dip size: "1048" passes 1048 there and sets thumbnailSizeDip to 48, while "48" gives 48
        // in both.
        ProfileImage.setThumbnailQuality(avatarThumbSize);
        thumbnailSizeDip = avatarThumbSize % 1000;
        
        lineSpacing = loadIntValueFromStringField(pref, "LineSpacing", "0");
        
        photoSizePercent = loadIntValueFromStringField(pref, "PhotoSize", "50");

        // -1 is both the default for a missing key and the fallback for an unparsable value.
        screenOrientation = loadIntValueFromStringField(pref, "ScreenOrientation", "-1");

        // スワイプ更新
        swipeRefreshTriggerDistanceDip = loadIntValueFromStringField(pref, "SwipeRefreshTriggerDistanceDip", "32");

        // 丸いサムネイル
        useRoundedThumbnail = pref.getBoolean("UseRoundedThumbnail", true);

        emojiSize = pref.getString("EmojiSize", "Medium");
        // Only the exact value "Device" turns this off; the default "Medium" or any other string
        // leaves it on.
        showTwitterEmoji = !("Device".equals(emojiSize));

        // スクリーンネーム補完
        useScreenNameCompletion = pref.getBoolean("UseScreenNameCompletion", true);

        // UserStreamAnimationType
        userStreamAnimationType = pref.getString("UserStreamAnimationType", "Default");
        
        // showProfileOnUserListTimeline
        showProfileOnUserListTimeline = pref.getBoolean("ShowProfileOnUserListTimeline", true);

        // 画像のリンクTEXTを表示
        showImageUrl = pref.getBoolean("ShowImageUrl", false);

        // Timeline上部にLongバナーを表示する
        showLongBanner = pref.getBoolean("ShowLongBanner", true);

        // HTTP/2.0 の利用
        AlternativeHttpClientImpl.sPreferHttp2 = "HTTP/2.0".equals(
                pref.getString("PreferProtocol20140417", "HTTP/1.1"));
        // sPreferHttp2 is true only when the stored value is exactly "HTTP/2.0"; the default
        // "HTTP/1.1" or anything else leaves it false.
        MyLog.dd("Protocol: HTTP/2.0 support[" + (AlternativeHttpClientImpl.sPreferHttp2 ? "enabled" : "disabled") + "]");

        // The only return, so load reports true even when parts failed and were logged.
        return true;
    }
    
    
    /**
     * Reads a string preference and parses it as an int; a missing key yields defValue, and an
     * unparsable value such as "abc" or "" is logged and replaced by defValue, so a stored "abc"
     * for "TabReloadIntervalSec" gives 1800. defValue must itself parse, or the fallback throws.
     */
    static public int loadIntValueFromStringField(SharedPreferences pref, String settingName, String defValue) {
        String string_val = pref.getString(settingName, defValue);
        try {
            return Integer.parseInt(string_val);
        } catch (NumberFormatException e) {
            MyLog.e(e);
        }

        // 不正な値ならデフォルト値
        return Integer.parseInt(defValue);
    }

    /**
     * Reads through PreferenceManager's default preferences on each call rather than through
     * PrefUtil; default 30.
     */
    static public int getTweetGetCount(Context context) {
        return loadIntValueFromStringField(PreferenceManager.getDefaultSharedPreferences(context), "TweetGetCount", "30");
    }
    
    static public int getVolumeKeyDownFunction(Context context) {
        String string_val = PrefUtil.getSharedPreferences(context).getString("VolumeKeyDownFunction", "-1");
        try {
            // The Integer from valueOf is unboxed; a missing or unparsable value gives -1.
            return Integer.valueOf(string_val);
        } catch (NumberFormatException e) {
            MyLog.e(e);
            return -1;
        }
        
    }

    /**
     * Same parsing as the key-down getter, with its own key and the same -1 fallback.
     */
    static public int getVolumeKeyUpFunction(Context context) {
        String string_val = PrefUtil.getSharedPreferences(context).getString("VolumeKeyUpFunction", "-1");
        try {
            return Integer.valueOf(string_val);
        } catch (NumberFormatException e) {
            MyLog.e(e);
            return -1;
        }
    }

    static public boolean isShowEmojiIME(Context context) {
        return PrefUtil.getSharedPreferences(context).getBoolean("ShowEmojiIME", false);
    }
    
    /**
     * ギャップ取得後のスクロール位置
     */
    static public int getScrollPosAfterAcquiredGapTweets(Context context) {
        // Both a missing key and an unparsable value give 2.
        String string_val = PrefUtil.getSharedPreferences(context).getString("ScrollPosAfterAcquiredGap", "2");
        try {
            return Integer.valueOf(string_val);
        } catch (NumberFormatException e) {
            MyLog.e(e);
            return 2;
        }
    }
    
    static public int getScrollPosAfterAcquiredNewTweets(Context context) {
        // Same parsing and fallback of 2 as the gap variant, under its own key.
        String string_val = PrefUtil.getSharedPreferences(context).getString("ScrollPosAfterAcquiredNewTweet", "2");
        try {
            return Integer.valueOf(string_val);
        } catch (NumberFormatException e) {
            MyLog.e(e);
            return 2;
        }
    }

    /**
     * Read on each call from the default preferences; 4000 is used when the key is missing or not
     * a number.
     */
    static public int getUploadImageSize(Context context) {
        return loadIntValueFromStringField(PreferenceManager.getDefaultSharedPreferences(context), "UploadImageSize", "4000");
    }
    /**
     * Same as the size getter, with 90 as the fallback.
     */
    static public int getUploadImageQuality(Context context) {
        return loadIntValueFromStringField(PreferenceManager.getDefaultSharedPreferences(context), "UploadImageQuality", "90");
    }
    
    /**
     * These per-call getters see a changed preference without any call to load.
     */
    static public boolean isMoviePlayerRepeating(Context context) {
        return PrefUtil.getSharedPreferences(context).getBoolean("MoviePlayerRepeating", true);
    }
    
    static public boolean isMoviePlayerInitialMute(Context context) {
        return PrefUtil.getSharedPreferences(context).getBoolean("MoviePlayerInitialMute", false);
    }
    
    static public boolean isHideComposeReplyAreaByDefault(Context context) {
        return PrefUtil.getSharedPreferences(context).getBoolean("HideComposeReplyAreaByDefault", false);
    }

    /**
     * Tap Menu の Button に割り当てられた機能
     */
    static public TapMenuShortCutButtonAction[] tapMenuButtonFunctions = new TapMenuShortCutButtonAction[TAP_MENU_BUTTON_COUNT];
    
    /**
     * Tap Menu の Button に割り当てられた Twicca プラグイン機能のパッケージ名
     */
    static public String[] tapMenuButtonTwiccaPluginPackageNames = new String[TAP_MENU_BUTTON_COUNT];

    /**
     * TapMenuButtons の初期化
     */
    static public void initTapMenuButton() {
        // Replaces both arrays with new ones, so code holding the old array references won't see
        // later changes. The default layout is five actions followed by two NONE slots.
        tapMenuButtonFunctions = new TapMenuShortCutButtonAction[TAP_MENU_BUTTON_COUNT];
        tapMenuButtonFunctions[0] = TapMenuShortCutButtonAction.REPLY; // 返信
        tapMenuButtonFunctions[1] = TapMenuShortCutButtonAction.RETWEET; // RT
        tapMenuButtonFunctions[2] = TapMenuShortCutButtonAction.FAVORITE; // ふぁぼ
        tapMenuButtonFunctions[3] = TapMenuShortCutButtonAction.CONVERSATION; // 会話
        tapMenuButtonFunctions[4] = TapMenuShortCutButtonAction.OPEN_BROWSER; // ブラウザで開く
        tapMenuButtonFunctions[5] = TapMenuShortCutButtonAction.NONE; // なし
        tapMenuButtonFunctions[6] = TapMenuShortCutButtonAction.NONE; // なし
        
        tapMenuButtonTwiccaPluginPackageNames = new String[TAP_MENU_BUTTON_COUNT];
        for (int i=0; i< tapMenuButtonTwiccaPluginPackageNames.length; ++i) {
            tapMenuButtonTwiccaPluginPackageNames[i] = null;
        }
    }
    
    /**
     * TapMenuButtonsの最初の「NONE」以降を割り当てなしとみなす
     */
    static public class TapMenuUtil {
        /**
         * Returns the index of the first NONE and treats every slot after it as unassigned even if
         * it holds an action: the defaults give 5, [REPLY, NONE, RETWEET, ...] gives 1, and no
         * NONE gives 7.
         */
        static public int getAssignedCount() {
            for (int i=0; i<tapMenuButtonFunctions.length; ++i) {
                if (tapMenuButtonFunctions[i] == TapMenuShortCutButtonAction.NONE) {
                    return i;
                }
            }
            return tapMenuButtonFunctions.length;
        }        
    }

    /**
     * フォントサイズ変更だけの部分保存
     */
    public static void saveFontSize(Context context) {
        // 保存先
        SharedPreferences.Editor pref2 = PrefUtil.getSharedPreferences(context).edit();
        // Writes only the font size; unlike save, it does not notify BackupManager.
        pref2.putInt("FontSize", fontSizeList);
        pref2.apply();
    }

    /**
     * Returns false only when no preferences object is available; otherwise it writes its subset,
     * applies asynchronously and returns true. Keys not written here keep whatever was last
     * stored.
     */
    public static boolean save(Context context) {
        long t1 = System.currentTimeMillis();
        MyLog.d("config save: start ----------------------------------------");

        // 保存先
        SharedPreferences pref = PrefUtil.getSharedPreferences(context);
        if (pref == null) {
            return false;
        }
        SharedPreferences.Editor pref2 = pref.edit();

        // Font Size
        pref2.putInt("FontSize", fontSizeList);
        // Must stay a string: load reads it with getString, which throws ClassCastException when
        // the stored value is an int.
        pref2.putString("LineSpacing", "" + lineSpacing);
        
        BottomToolbar.save(pref2);
        
        // TapMenu
        JSONArray jsonArray = new JSONArray();
        // Each of the seven slots becomes {"func": rawValue, "twicca_plugin_package_name": name},
        // the format load reads back.
        try {
            for (int i = 0; i < TAP_MENU_BUTTON_COUNT; ++i) {
                JSONObject jsonObject = new JSONObject();
                // Every slot must be non-null here, or calling getRawValue throws.
                jsonObject.put("func", tapMenuButtonFunctions[i].getRawValue());
                // org.json drops the key when the value is null, and load reads that back as null.
                jsonObject.put("twicca_plugin_package_name", tapMenuButtonTwiccaPluginPackageNames[i]);
                jsonArray.put(jsonObject);
            }
            // If building the JSON failed, this is skipped and the previously stored JSON stays in
            // place.
            pref2.putString("TapMenuButtonFunctionsJson", jsonArray.toString());
        } catch (JSONException e) {
            MyLog.e(e);
        }

        pref2.putBoolean("AutoHideBottomToolbar", autoHideBottomToolbar);
        pref2.putBoolean("AutoHideBottomToolbarWhenScrollDown", autoHideBottomToolbarWhenScrollingDown);
        pref2.putBoolean("UseGPSToGetTrendLocation", useGPSToGetTrendLocation);
        // Persists TkConfig.debugMode, which load reads back with its current value as the
        // default.
        pref2.putBoolean("DebugMode", TkConfig.debugMode);
        pref2.putBoolean("ShowProfileOnUserListTimeline", showProfileOnUserListTimeline);
        Mute.save(pref2);
        pref2.putBoolean("LiveTweetMode", liveTweetMode);
        pref2.putBoolean("ShowLongBanner", showLongBanner);

        MyLog.dWithElapsedTime(" [{elapsed}ms] config save: x1", t1);

        // 保存
        pref2.apply();

        MyLog.dWithElapsedTime(" [{elapsed}ms] config save: done", t1);

        // dataChanged asks Android's backup service to schedule a backup of the app's data after
        // this save.
        setDataChangedBackupManager(context);

        return true;
    }

    public static void setDataChangedBackupManager(Context context) {
        new BackupManager(context).dataChanged();
    }

    /**
     * "FontSize" is also written as a literal in load and save, so these keys and those literals
     * must match.
     */
    public static final String CONFIG_KEY_LAST_REVISION = "LastRevision";
    public static final String CONFIG_KEY_FONT_SIZE_LIST = "FontSize";
    public static final String CONFIG_KEY_DEBUG_MODE = "DebugMode";

    /**
     * Returns defaultValue when no revision has been stored.
     */
    public static int getLastRevision(Context context, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(CONFIG_KEY_LAST_REVISION, defaultValue);
    }

    public static void saveLastRevision(Context context, int value) {
        SharedPreferences.Editor pref = PrefUtil.getSharedPreferences(context).edit();
        pref.putInt(CONFIG_KEY_LAST_REVISION, value);
        // apply writes asynchronously, so the value may not be on disk when this returns.
        pref.apply();
    }

    /**
     * Read by load but not written by save; only the keys listed in save persist from this class's
     * fields.
     */
    public static boolean useBackToTimeline = true;

    /**
     * ハードウェアレイヤを無効化する
     */
    public static boolean disableHardwareLayer;

    /**
     * IPv4アドレス優先
     */
    public static boolean preferIPv4 = false;

    /**
     * 引用ツイートの種類
     */
    public static String quoteTweetType = "QuoteTweet";

    /**
     * 画像のアルファアニメーション
     */
    public static boolean useImageAlphaAnimation = false;

    /**
     * 表示後に既読にする
     */
    public static boolean setReadAfterShown = false;

    /**
     * 文字数カウント表示
     */
    public static boolean showRemainTweetLength = true;

    /**
     * 画像のピンチズーム
     */
    public static boolean enablePinchZoom = true;

    /**
     * 書き込み確認
     */
    public static boolean showTweetConfirmDialog = true;

    /**
     * Rt確認
     */
    public static boolean showRtConfirmDialog = true;

    /**
     * ふぁぼ確認
     */
    public static boolean showFavoriteConfirmDialog = false;

    /**
     * タブにアイコンを表示
     */
    public static boolean showTabIcon = true;

    /**
     * Title Bar にユーザ名表示
     */
    public static boolean showAccountOnTitle = true;

    /**
     * Title Bar にユーザスクリーンネーム表示
     */
    public static boolean showAccountNameOnTitle = false;

    /**
     * Title Bar に未読件数を表示
     */
    public static boolean showUnreadCountOnRightOfTitle = false;

    /**
     * ツールバーの自動非表示
     */
    public static boolean enableAutoHideToolbar = true;

    /**
     * デバッグダンプの有効化
     */
    public static boolean enableDebugDump;
    
    /**
     * Auto Pager 利用可否
     */
    public static boolean useAutoPager = true;

    /**
     * ツイートフォントサイズ
     */
    public static float tweetFontSize = 100;

    /**
     * Loaded from "RefreshTimelineAfterTweet" and not written back by save.
     */
    public static boolean refreshTimelineAfterTweet = false;

    /**
     * ライブ更新
     */
    public static boolean liveTweetMode = false;

    /**
     * 言語設定
     * default == null
     */
    public static String locale = null;

    // icon size
    public static int thumbnailSizeDip = Integer.parseInt("48");
    
    // photo size
    public static int photoSizePercent = Integer.parseInt("50");
    
    public static int screenOrientation = -1; // SCREEN_ORIENTATION_UNSPECIFIED
    
    // 画像のリンクTEXTを表示
    public static boolean showImageUrl = false;

    // Timeline上部にLongバナーを表示する
    public static boolean showLongBanner = true;

    /**
     * Picks the 1500x500 banner when showLongBanner is set and the iPad retina variant otherwise;
     * user must be non-null.
     */
    public static String getProfileBannerURL(User user) {
        if (showLongBanner) {
            return user.getProfileBanner1500x500URL();
        } else {
            return user.getProfileBannerIPadRetinaURL();
        }
    }

    // ----------------------------------------------------------------
    // フレンドタイムライン
    // ----------------------------------------------------------------

    /**
     * フレンドタイムラインに表示する最大件数
     */
    public static int saveRecordCountForTimeline = 500;

    // ----------------------------------------------------------------
    // フレンド以外
    // ----------------------------------------------------------------

    /**
     * フレンドTL以外に表示する最大件数
     */
    public static int saveRecordCountWithoutTimeline = 300;

    // ----------------------------------------------------------------
    // 高速スクロール
    // ----------------------------------------------------------------
    public static boolean enableFastScroll = false;

    /**
     * 自動取得
     */
    public static boolean autoLoadAtStartup = true;

    /**
     * タップでリンクを開く
     */
    public static boolean openUrlByTap = true;

    /**
     * Chrome Custom Tabs を利用する
     */
    public static boolean useChromeCustomTabs = true;

    /**
     * 下部ツールバーを自動表示/非表示
     */
    public static boolean autoHideBottomToolbar = true;

    /**
     * 下部ツールバーを自動表示/非表示 (下方向へのスクロール時に隠す)
     */
    public static boolean autoHideBottomToolbarWhenScrollingDown = false;

    public static boolean useGPSToGetTrendLocation = false;

    /**
     * 新着メッセージを下から表示
     */
    public static boolean showNewMessageFromBottom = true;

    /**
     * マテリアルデザインダイアログの利用
     *   pre v4.4.4 でだけ有効で、そのデフォルトは設定からON/OFFできる
     */
    public static boolean useMaterialDesignDialog = true;

    /**
     * プルダウン更新が有効かどうか
     */
    public static boolean enablePullToRefresh = true;

    /**
     * 返信先ユーザのサムネイル表示
     */
    public static boolean showReplyUserThumbnail = true;

    /**
     * 名前行を折り返す
     */
    public static boolean wrapNameLine = true;

    /**
     * タイトルにレート制限を表示する
     */
    public static boolean showRateLimitOnTitle = false;

    /**
     * スクリーンネームによる補完を利用する
     */
    public static boolean useScreenNameCompletion = true;

    /**
     * ユーザ検索結果にもフォロー数/フォロワー数を表示
     */
    public static boolean showFollowCountOnSearchResult = false;

    /**
     * TLにもフォロー数/フォロワー数を表示
     */
    public static boolean showFollowCountOnTL = false;

    /**
     * ツイートのソースアプリ名を表示する
     */
    public static boolean showSourceApp = true;

    /**
     * 相互フォローアイコンを表示する
     */
    public static boolean showMutualIcon = false;
    
    /**
     * トレンド検索を新Activityで開く
     */
    public static boolean openNewActivityForTrendSearch = false;

    /**
     * プルダウン更新の発動距離(dip)
     */
    public static int swipeRefreshTriggerDistanceDip = 32;
    /**
     * Derived from emojiSize in load; assigning emojiSize directly does not update it.
     */
    public static boolean showTwitterEmoji = true;
    public static String emojiSize = "Medium";
    
    public static boolean showProfileOnUserListTimeline = true;

    /**
     * Counted in seconds, so the default 1800 is 30 minutes; load replaces it from
     * "TabReloadIntervalSec".
     */
    public static int tabAutoReloadIntervalSec = 1800;

    /**
     * UserStream の追加時アニメーション
     */
    public static String userStreamAnimationType = "Default";

    /** アバター画像を丸く表示する */
    public static boolean useRoundedThumbnail = true;

    // UserStream での自動スクロール
    public static boolean autoScrollOnUserStreamNewStatus = false;
    // FAB 自動スクロールボタン表示
    public static boolean showUserStreamAutoScrollButton = true;
    // UserStream スクロールの自動切り替え
    public static boolean autoSwitchUserStreamScrolling = true;
    /**
     * Read from "UserStreamKeepScreenOn" with default true and not written back by save.
     */
    public static boolean keepScreenOnUserStream = true;
}
