/*
 * Reads meta-data values from the app manifest, first from the activity entry whose class is the
 * given context's class and then from the application entry. getString and getInt throw
 * IllegalStateException when neither level supplies the key, while getBoolean falls back to a
 * default the caller gives. Each call queries PackageManager again, and nothing is cached between
 * calls.
 */
package jp.co.quatevan.smartphone.sdk.common.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

/**
 * メタデータを取り扱うユーティリティクラス
 */
public class MetaDataUtil {
    /**
     * 文字列取得
     *
     * <p>
     * 呼び出し元アクティビティ > AndroidManifest.xml <br>
     * (< activity > 、< application > タグ)
     * </p>
     *
     * @param context アプリケーションコンテキスト
     * @param key キー
     * @return 文字列
     */
    public static String getString(Context context, String key) {
        String packageName = context.getPackageName();
        // The context's runtime class name serves as the activity name, so passing an Activity
        // lets its own meta-data take priority; if getActivityInfo throws NameNotFoundException,
        // that is ignored and the application level is still tried.
        String className = context.getClass().getName();
        PackageManager packageManager = context.getPackageManager();
        String value = null;
        ActivityInfo activityInfo = null;
        ApplicationInfo applicationInfo = null;
        Bundle metaData = null;

        try {
            activityInfo = packageManager.getActivityInfo(
                    new ComponentName(packageName, className),
                    PackageManager.GET_META_DATA);
            metaData = activityInfo.metaData;
            if (metaData != null) {
                value = metaData.getString(key);
                // A blank activity-level value, meaning null, empty or only spaces, counts as
                // absent; Bundle.getString also gives null for a non-string value, so either case
                // falls through to the application level.
                if (StringUtil.isNotEmpty(value)) {
                    return value;
                }
            }
        } catch (NameNotFoundException e) {
            // 処理なし
        }
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            metaData = applicationInfo.metaData;
            if (metaData != null) {
                value = metaData.getString(key);
                if (StringUtil.isNotEmpty(value)) {
                    return value;
                }
            }
        } catch (NameNotFoundException e) {
            // A failed package lookup is reported with the same missing-key message as a key that
            // is absent or blank at both levels.
            throw new IllegalStateException("AndroidManifest.xmlに" + key + "を設定してください");
        }

        throw new IllegalStateException("AndroidManifest.xmlに" + key + "を設定してください");
    }

    /**
     * 数値（整数）取得
     *
     * @see #getString
     * @param context アプリケーションコンテキスト
     * @param key キー
     * @return 文字列（数値）
     */
    public static String getInt(Context context, String key) {
        // Returns the integer as a decimal string rather than an int, so an integer meta-data
        // value of 42 comes back as "42".
        String packageName = context.getPackageName();
        String className = context.getClass().getName();
        PackageManager packageManager = context.getPackageManager();
        int value = 0;
        ActivityInfo activityInfo = null;
        ApplicationInfo applicationInfo = null;
        Bundle metaData = null;

        try {
            activityInfo = packageManager.getActivityInfo(
                    new ComponentName(packageName, className),
                    PackageManager.GET_META_DATA);
            metaData = activityInfo.metaData;
            // Unlike getString, presence is decided by containsKey, so an activity-level key is
            // used even when its value is not an integer; Bundle.getInt then yields 0 and the
            // result is "0".
            if (metaData != null && metaData.containsKey(key)) {
                value = metaData.getInt(key);
                return String.valueOf(value);
            }
        } catch (NameNotFoundException e) {
            // 処理なし
        }
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            metaData = applicationInfo.metaData;
            if (metaData != null && metaData.containsKey(key)) {
                value = metaData.getInt(key);
                return String.valueOf(value);
            }
        } catch (NameNotFoundException e) {
            throw new IllegalStateException("AndroidManifest.xmlに" + key + "を設定してください");
        }

        // Reached only when neither level contains the key at all.
        throw new IllegalStateException("AndroidManifest.xmlに" + key + "を設定してください");
    }

    /**
     * 論理値取得
     *
     * <p>
     * 呼び出し元アクティビティ > AndroidManifest.xml <br>
     * (< activity > 、< application > タグ)
     * </p>
     *
     * @param context アプリケーションコンテキスト
     * @param key キー
     * @param defaultValue キーが存在しない場合のデフォルト値
     * @return boolean True: 有効、False: 無効
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        String packageName = context.getPackageName();
        String className = context.getClass().getName();
        PackageManager packageManager = context.getPackageManager();
        ActivityInfo activityInfo = null;
        ApplicationInfo applicationInfo = null;
        Bundle metaData;

        // Same order as getString, but presence is tested with containsKey, so an activity-level
        // key is returned even when the application level sets it differently.
        try {
            activityInfo = packageManager.getActivityInfo(
                    new ComponentName(packageName, className),
                    PackageManager.GET_META_DATA);
            metaData = activityInfo.metaData;
            if (metaData != null && metaData.containsKey(key)) {
                // defaultValue applies when the key exists but does not hold a boolean. A key
                // missing at both levels also returns defaultValue.
                return metaData.getBoolean(key, defaultValue);
            }
        } catch (NameNotFoundException e) {
            // 処理無し
        }
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            metaData = applicationInfo.metaData;
            if (metaData != null && metaData.containsKey(key)) {
                return metaData.getBoolean(key, defaultValue);
            }
        } catch (NameNotFoundException e) {
            // Unlike a missing key, a failed package lookup still throws instead of returning
            // defaultValue.
            throw new IllegalStateException("AndroidManifest.xmlに" + key + "を設定してください");
        }

        return defaultValue;
    }
}
