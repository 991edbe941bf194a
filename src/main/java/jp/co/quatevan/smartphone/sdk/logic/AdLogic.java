/*
 * Builds the ad request URL from the spot and subscriber IDs, fetches the ad HTML over HTTP, and
 * renders it into a WebView with a background color taken from the QuateVanJs object. A null view
 * or an empty ID stops the load before any request is made. Any exception raised during the fetch
 * is logged, not rethrown.
 */
package jp.co.quatevan.smartphone.sdk.logic;

import android.graphics.Color;
import android.webkit.WebView;

import jp.co.quatevan.smartphone.sdk.QuateVanJs;
import jp.co.quatevan.smartphone.sdk.common.log.MLog;
import jp.co.quatevan.smartphone.sdk.common.logic.HttpLogic;
import jp.co.quatevan.smartphone.sdk.common.utils.SettingsUtil;
import jp.co.quatevan.smartphone.sdk.common.utils.StringUtil;

public class AdLogic {

	/**
	 * Filled in as the third format argument of the ad URL.
	 */
	public static final String callType = "MA_1.0.2";

	public HttpLogic httpLogic = new HttpLogic();

	public void loadAd(WebView view, QuateVanJs mad) {
		MLog.d("@@@ loading ad." + mad);
		if (view == null) {
			MLog.w("WebViewが取得できませんでした");
			return;
		}

		if (StringUtil.isEmpty(mad.spotId)) {
			MLog.e("AndroidManifest.xmlに枠IDを設定してください");
			return;
		}

		if (StringUtil.isEmpty(mad.subscriberId)) {
			MLog.e("端末IDが取得できていません");
			return;
		}

		try {
			MLog.d(" spotId=" + mad.spotId);
			MLog.d(" subscriberId=" + mad.subscriberId);
			MLog.d(" callType=" + callType);

			// The "adurl" template takes subscriberId, spotId and callType in that order. The
			// location parameters begin with '&', so they extend the template's existing query.
			String url = String.format(SettingsUtil.get("adurl"), mad.subscriberId, mad.spotId, callType);
			if (mad.haveLocation()) {
				String locationParam = "&lat=" + mad.latitude + "&lon=" + mad.longitude;
				url += locationParam;
			}
			MLog.d(url);

			// Exposes mad to page script under the name "mad" before the HTML is loaded, so the ad
			// can call it.
			view.addJavascriptInterface(mad, "mad");

			String html = httpLogic.doGet(url, "");
			if (!StringUtil.isEmpty(html)) {

				// 背景色取得 適用
				MLog.d("背景色を設定します" + mad.color);
				int color = Color.TRANSPARENT;

				// mad.color is a hex string without '#', so "ff0000" becomes "#ff0000". An empty
				// value, "transparent" or an unparsable value leaves the background transparent.
				if (StringUtil.isNotEmpty(mad.color) && !"transparent".equals(mad.color)) {
					try {
						color = Color.parseColor("#" + mad.color);
					} catch (IllegalArgumentException e) {
						MLog.e("背景色が不正です color: #" + mad.color);
					}
				}
				view.setBackgroundColor(color);

				// Using the request URL as the base lets relative links in the ad resolve against
				// the ad server.
				view.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
			} else {
				MLog.e("広告が取得できませんでした");
			}

		} catch (Exception ex) {
			MLog.e("広告取得中にエラーが発生しました");
			MLog.e(" stackgrace", ex);
		} finally {
			MLog.d("@@@ finish loading ad.");
		}
	}

}
