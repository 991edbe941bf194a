/*
 * Keeps a subscriber ID in the app's preferences, tagged with the app version that stored it. put
 * reuses the stored ID while the stored version equals appVer and the ID is non-blank; otherwise
 * it takes a new one and stores it together with appVer, so a version change brings a fresh ID.
 * get only reads the stored value and returns an empty string before any put.
 */
package jp.co.quatevan.smartphone.sdk.common.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import jp.co.quatevan.smartphone.sdk.common.log.MLog;

/**
 * SubscriberIDを取り扱うユーティリティクラス
 */
public class SubscriberIdUtil {
    /** Subscriber ID */
    public static String KEY_SUBSCRIBER_ID = "QUATEVAN_SUBID";

    /** version */
    public static String KEY_VERSION = "QUATEVAN_VERSION";

    /**
     * Subscriber ID設定
     *
     * @param activity Activity
     * @param appVer バージョン
     * @param subscriberIds Subscriber ID
     * @param isTest ANDROID_ID: true, SettingsAPI: false
     * @return subscriberId Subscriber ID
     */
    public static String put(Activity activity, String appVer, String subscriberIds, boolean isTest) {
        if (activity == null) {
            return null;
        }

        PreferencesLogic preferences = new PreferencesLogic(activity,
                Context.MODE_PRIVATE);
        String subscriberId = preferences.getString(KEY_SUBSCRIBER_ID, "");
        String version = preferences.getString(KEY_VERSION, "");
        // A blank ID or one stored under another version is not reused: with stored version "1.0"
        // and appVer "1.1", the code falls through and overwrites both keys.
        if ((version != null && version.equals(appVer)) && StringUtil.isNotEmpty(subscriberId)) {
            MLog.d(" SubscriberID:" + subscriberId + " (SharedPreferences)");
            return subscriberId;
        }

        if (isTest) {
            final String androidId = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // The ANDROID_ID is hashed to a 32-character hex string; a blank ANDROID_ID makes md5
            // return an empty string, which is stored and then regenerated on the next call.
            subscriberId = CryptUtil.md5(androidId);
            MLog.d(" SubscriberID:" + subscriberId + " (ANDROID_ID)");
        } else {
            subscriberId = subscriberIds;
            MLog.d(" SubscriberID:" + subscriberId + " (SettingsAPI)");
        }
        // edit() must come first, since the chained puts and commit all act on the editor it
        // creates.
        preferences.edit().putString(KEY_VERSION, appVer).putString(KEY_SUBSCRIBER_ID, subscriberId).commit();

        return subscriberId;
    }

    /**
     * Subscriber ID取得
     *
     * @param activity Activity
     * @return subscriberId Subscriber ID
     */
    public static String get(Activity activity) {
        if (activity == null) {
            return null;
        }

        PreferencesLogic preferences = new PreferencesLogic(activity,
                Context.MODE_PRIVATE);
        return preferences.getString(KEY_SUBSCRIBER_ID, "");
    }
}
