/*
 * Fetches settings for a spot from the server, sending the OS release and the device model. The
 * returned Settings is marked loaded only when a response arrived and a non-empty subscriber ID
 * resulted. On an empty response, the constructor defaults are returned unloaded.
 */
package jp.co.quatevan.smartphone.sdk.logic;

import android.app.Activity;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.quatevan.smartphone.sdk.common.log.MLog;
import jp.co.quatevan.smartphone.sdk.common.logic.HttpLogic;
import jp.co.quatevan.smartphone.sdk.common.utils.SettingsUtil;
import jp.co.quatevan.smartphone.sdk.common.utils.StringUtil;
import jp.co.quatevan.smartphone.sdk.common.utils.SubscriberIdUtil;
import jp.co.quatevan.smartphone.sdk.entity.Settings;

public class SettingsApiLogic {

	public HttpLogic httpLogic = new HttpLogic();

	public Settings loadSettings(Activity activity, String spotId) {
		MLog.d("@@@ loading settings.");
		Settings settings = new Settings();

		// appVersion holds the Android OS release; it and the model are URL-encoded into the
		// "settingsurl" template after spotId.
		String appVersion = Build.VERSION.RELEASE;
		String androidModel = Build.MODEL;
		String url;

		try {
			url = String.format(SettingsUtil.get("settingsurl"),
					spotId, URLEncoder.encode(appVersion, "UTF-8"), URLEncoder.encode(androidModel, "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			MLog.e("エンコードに失敗しました");
			throw new RuntimeException(ex);
		}

		MLog.d(url);

		String json = httpLogic.doGet(url, "");

		if (!StringUtil.isEmpty(json)) {
			settings.load(json);

			// The value from SubscriberIdUtil.put replaces the server's subscriber ID and is based
			// on the android-id flag parsed just above; loaded is set only if the resulting ID is
			// non-empty.
			settings.subscriberId = SubscriberIdUtil.put(activity, appVersion, settings.subscriberId, settings.isEffectiveAndroidId);
			if (StringUtil.isNotEmpty(settings.subscriberId)) {
				settings.setLoaded(true);
			}

		} else {
			MLog.e("設定情報が取得できませんでした");
			return settings;
		}

		MLog.d("@@@ loaded settings. " + settings.toString());
		return settings;
	}
}
