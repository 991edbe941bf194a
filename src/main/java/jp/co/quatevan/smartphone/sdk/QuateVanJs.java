package jp.co.quatevan.smartphone.sdk;

import android.app.Activity;
import android.os.Build;
import android.view.Display;

import java.lang.ref.WeakReference;

import jp.co.quatevan.smartphone.sdk.common.log.MLog;
import jp.co.quatevan.smartphone.sdk.common.logic.HttpLogic;
import jp.co.quatevan.smartphone.sdk.common.utils.SettingsUtil;
import jp.co.quatevan.smartphone.sdk.entity.Settings;
import jp.co.quatevan.smartphone.sdk.utils.SpotIdUtil;

/**
 * 広告表示用の JavaScript 連携クラスです。<br>
 * 
 */
public class QuateVanJs {
	/** 広告枠ID */
	public String spotId;

	/** 端末ID */
	public String subscriberId;

	/** 幅 */
	public int width;

	/** 高さ */
	public int height;

	/** OS(固定で"Android"を指定) */
	public String os;

	/** OSのバージョン */
	public String version;

	/** OSのリリース */
	public String release;

	/** 端末のモデル */
	public String model;

	/** 緯度 */
	public double latitude = 999d;

	/** 経度 */
	public double longitude = 999d;

	/** 背景色 */
	public String color = SettingsUtil.get(Settings.BACKGROUND_COLOR);

	/** リダイレクトURL */
	public String redirectUrl;
	
	/** Activity参照 */
	public WeakReference<Activity> activityRef;
	
	/**
	 * コンストラクタ
	 */
	public QuateVanJs() {
		new HttpLogic();
	}

	
	/**
	 * Activity の参照を設定します。
	 * @param activity Activity のインスタンス
	 */
	public void setActivityRef(final Activity activity) {
		// A weak reference keeps this object from holding the Activity alive; get() returns null
		// once it is collected.
		this.activityRef = new WeakReference<Activity>(activity);
	}

	/**
	 * QuateVanJs オブジェクトのインスタンスを取得します。
	 * 
	 * @param activity アプリケーションの Activity。
	 * @param maxHeight 呼び出し元で指定された高さ
	 * @param maxWidth 呼び出し元で指定された幅
	 * @return QuateVanJs オブジェクトのインスタンス。
	 */
	@SuppressWarnings("deprecation")
	public static QuateVanJs getInstance(Activity activity, int maxHeight, int maxWidth) {
		final Display d = activity.getWindowManager().getDefaultDisplay();

		int max_h = maxHeight;
		int max_w = maxWidth;

		// Zero or negative limits fall back to the full display size in pixels. The deprecated
		// Display getters are why warnings are suppressed.
		if (max_h <= 0) {
			max_h = d.getHeight();
		}

		if (max_w <= 0) {
			max_w = d.getWidth();
		}

		final QuateVanJs mad = new QuateVanJs();
		mad.setActivityRef(activity);
		mad.setHeight(max_h);
		mad.setWidth(max_w);
		mad.setOs("Android");
		mad.setRelease(Build.VERSION.RELEASE);
		// Build.VERSION.SDK is the API level as a string.
		mad.setVersion(Build.VERSION.SDK);
		mad.setModel(Build.MODEL);
		mad.setSpotId(SpotIdUtil.getSpotId(activity));
		return mad;
	}

	/**
	 * @return 背景色
	 */
	public String getColor() {
		// Starts as the BACKGROUND_COLOR setting read at construction. QuateVanLayout later
		// overwrites it with the loaded settings' color.
		return color;
	}

	/**
	 * 画面の高さを取得します。
	 * @return 画面の高さ。
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return 緯度
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @return 経度
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * @return モデル名
	 */
	public String getModel() {
		return model;
	}

	/**
	 * @return "Android" を戻します。
	 */
	public String getOs() {
		return os;
	}

	/**
	 * @return リダイレクトURL
	 */
	public String getRedirectUrl() {
		return redirectUrl;
	}

	/**
	 * @return OSのリリースバージョン
	 */
	public String getRelease() {
		return release;
	}

	/**
	 * @return 広告枠ID
	 */
	public String getSpotId() {
		return spotId;
	}

	/**
	 * @return 端末ID
	 */
	public String getSubscriberId() {
		return this.subscriberId;
	}

	/**
	 * @return OSのバージョン番号
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * 画面の幅を取得します。
	 * @return 画面の幅。
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * 位置情報を保持しているか否かを判別します。
	 * @return 位置情報を保持している場合は true。
	 */
	public boolean haveLocation() {
		// The 999 defaults fall outside both ranges, so this stays false until both setters store
		// values in range. Negative southern and western coordinates count as a location.
		if (-90 <= latitude && latitude <= 90 && -180 <= longitude && longitude <= 180) {
			return true;
		}
		return false;
	}

	/**
	 * 画面の容量が 480 * 854 を超える場合は true を戻します。
	 * @return 画面の容量が 480 * 854 を超える場合は true。
	 */
	public boolean isExtraHigh() {
		// 480 x 854 = 409920, the top of the isHigh range.
		return (409920 < width * height);
	}

	/**
	 * 画面の容量が WVGA クラスの場合は true を戻します。
	 * @return 画面の容量が WVGA クラスの場合は true。
	 */
	public boolean isHigh() {
		return (153600 < width * height && width * height <= 409920);
	}

	/**
	 * 画面の容量が HVGA 未満の場合は true を戻します。
	 * @return 画面の容量が HVGA 未満の場合は true。
	 */
	public boolean isLow() {
		// The four size checks split width * height at 103680, 153600 and 409920 with no gaps or
		// overlap. For example, 320 x 480 = 153600 is medium and 480 x 800 = 384000 is high.
		return (width * height <= 103680);
	}

	/**
	 * 画面の容量が HVGA クラスの場合は true を戻します。
	 * @return 画面の容量が HVGA クラスの場合は true。
	 */
	public boolean isMedium() {
		return (103680 < width * height && width * height <= 153600);
	}

	/**
	 * The "[JS]" prefix keeps these messages apart from the SDK's own log lines.
	 */
	public void log(String msg) {
		MLog.d("[JS]" + msg);
	}

	public void log(String msg, Throwable e) {
		MLog.e("[JS]" + msg, e);
	}

	/**
	 * 背景色を設定します。
	 * @param color 背景色
	 */
	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * 画面の高さを設定します。
	 * @param height 画面の高さ
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * 緯度を設定します。
	 * @param latitude 緯度
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * 経度を設定します。
	 * @param longitude 経度
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * モデル名を設定します。
	 * @param model モデル名
	 */
	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * "Android" を設定します。
	 * @param os "Android"
	 */
	public void setOs(String os) {
		this.os = os;
	}

	/**
	 * リダイレクトURLを設定します。
	 * @param redirectUrl リダイレクトURL
	 */
	public void setRedirectUrl(String redirectUrl) {
		MLog.d("############ set RedirectURL:" + redirectUrl + "#################");
		this.redirectUrl = redirectUrl;
	}

	/**
	 * OSのリリースバージョンを設定します。
	 * @param release OSのリリースバージョン
	 */
	public void setRelease(String release) {
		this.release = release;
	}

	/**
	 * 広告枠IDを設定します。
	 * @param spotId 広告枠ID
	 */
	public void setSpotId(String spotId) {
		this.spotId = spotId;
	}

	/**
	 * 端末IDを設定します。
	 * @param subscriberId 端末ID
	 */
	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	/**
	 * OSのバージョン番号を設定します。
	 * @param version OSのバージョン番号
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * 画面の幅を設定します。
	 * @param width 画面の幅
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public String toString() {
		// Color and redirectUrl are not included.
		return "QuateVanJs [spotId=" + spotId + ", subscriberId=" + subscriberId + ", width=" + width + ", height=" + height + ", os=" + os
				+ ", version=" + version + ", release=" + release + ", model=" + model + ", latitude=" + latitude + ", longitude=" + longitude
				+ ", activityRef=" + activityRef + "]";
	}

}
