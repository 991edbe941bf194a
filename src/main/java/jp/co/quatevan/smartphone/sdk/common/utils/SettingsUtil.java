/*
 * Loads a properties file into the shared static Properties p and answers lookups from it. env
 * picks the file: blank loads settings.properties, while "dev" loads settings_dev.properties, so
 * env must be set before load, and a non-blank env also turns on debug logging. get returns an
 * empty string for any undefined key, including every key before load has run.
 */
package jp.co.quatevan.smartphone.sdk.common.utils;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.co.quatevan.smartphone.sdk.common.log.MLog;

/**
 * 定義ファイル(settings.properties)を操作します．
 */
public class SettingsUtil {
	public static Properties p = new Properties();

	public static String env = "";

	/**
	 * 設定ファイル値の取得
	 * <p>
	 * 定義ファイル(settings.properties)内定義済みのプロパティ値を取得する.
	 *
	 * @param key 定義ファイルキー
	 * @return 定義ファイル値.<br>
	 *  キーが未定義の場合空文字.
	 */
	public static String get(String key) {
		if (!p.containsKey(key)) {
			MLog.w("key[" + key + "]が定義されていません。");
			return "";
		}

		return p.getProperty(key);
	}

	/**
	 * デバッグ設定の有効/無効を取得
	 *
	 * @return {@code true} 有効 {@code false} 無効
	 */
	public static boolean isDebugg() {
		return StringUtil.isNotEmpty(env);
	}

	/**
	 * 定義ファイル(settings.properties)のロード
	 *
	 */
	public static void load(Activity activity) {
		String settingList = "settings.properties";
		if (StringUtil.isEmpty(env)) {
			MLog.d("load settings.properties...");
		} else {
			settingList = "settings_" + env + ".properties";
			MLog.d("load " + settingList + "...");
		}

		InputStream is = ResourceUtil.getResourceAsStream(activity, settingList);
		InputStream stream = is;

		try {
			// p is never cleared, so a second load merges its keys over those already loaded.
			p.load(stream);
		} catch (IOException e) {
			MLog.e("定義ファイルの読み込みに失敗しました。", e);
			throw new RuntimeException( e ) ;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					MLog.e("定義ファイルのクローズに失敗しました。", e);
				}
			}
		}

		if (isDebugg()) {
			// Every loaded key and value is logged only when env is non-blank.
			for (Object key : p.keySet()) {
				MLog.d("  ->" + key + "=" + p.getProperty(key.toString()));
			}
		}
	}
}
