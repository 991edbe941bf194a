/*
 * Holds the ad display settings. The constructor seeds defaults from SettingsUtil, and load then
 * overwrites them from a JSON response string. The loaded flag is separate: load never sets it, so
 * callers call setLoaded once they judge the result usable.
 */
package jp.co.quatevan.smartphone.sdk.entity;

import jp.co.quatevan.smartphone.sdk.common.log.MLog;
import jp.co.quatevan.smartphone.sdk.common.utils.SettingsUtil;
import jp.co.quatevan.smartphone.sdk.common.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings {

	public static String BACKGROUND_COLOR = "backgroundColor";
	public static String GPS_FLG = "gpsFlag";
	public static String ROTATION_INTERVAL = "rotationInterval";
	public static String SUBSCRIBER_ID = "subscriberId";
	public static String ANDROID_ID_FLG = "androidIdFlag";

	public String backgroundColor = "";
	public boolean gpsFlag = false;
	public int rotationInterval = 0;
	public String subscriberId;
	public boolean isEffectiveAndroidId = false;

	/**
	 * Stays false until setLoaded(true) is called; parsing alone never changes it.
	 */
	public boolean loaded = false;

	public Settings() {
		backgroundColor = SettingsUtil.get("backgroundColor");
		gpsFlag = Boolean.valueOf(SettingsUtil.get("gpsFlag"));
		rotationInterval = Integer.valueOf(SettingsUtil.get("rotationInterval"));
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void load(String json) {
		MLog.d(json);
		try {
			JSONObject obj = new JSONObject(json);
			// All five keys are read before any field is assigned, so a single missing key raises
			// JSONException and leaves every field as it was.
			String jsonBgColor = obj.getString(BACKGROUND_COLOR);
			String jsonGpsFlg = obj.getString(GPS_FLG);
			String jsonRotationInterval = obj.getString(ROTATION_INTERVAL);
			String jsonAndroidIdFlag = obj.getString(ANDROID_ID_FLG);
			subscriberId = obj.getString(SUBSCRIBER_ID);

			// The literal text "null" is treated like an empty value and keeps the default color.
			if (StringUtil.isNotEmpty(jsonBgColor) && !"null".equals(jsonBgColor)) {
				backgroundColor = jsonBgColor;
			}

			// Only the exact string "1" enables GPS; "0", "true" or anything else yields false.
			gpsFlag = "1".equals(jsonGpsFlg);

			try {
				int sec = Integer.valueOf(jsonRotationInterval);
				// A negative or non-numeric value keeps the previous interval: "-5" is ignored,
				// while "30" sets 30.
				if (sec >= 0) {
					rotationInterval = sec;
				}
			}catch (NumberFormatException e) {
				MLog.e("NumberFormartException on rotationInterval. rotationInterval=" + jsonRotationInterval, e);
			}

			isEffectiveAndroidId = "1".equals(jsonAndroidIdFlag);

		} catch (JSONException e) {
			MLog.e("failed to parse json.", e);
		}
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	@Override
	public String toString() {
		return "Settings [backgroundColor=" + backgroundColor + ", gpsFlag="
				+ gpsFlag + ", rotationInterval=" + rotationInterval
				+ ", subscriberId=" + subscriberId + ", isEffectiveAndroidId="
				+ isEffectiveAndroidId + ", loaded=" + loaded + "]";
	}
}
