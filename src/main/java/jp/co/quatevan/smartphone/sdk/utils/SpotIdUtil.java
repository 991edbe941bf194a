/*
 * Caches, in a static field, the spot ID read from the manifest meta-data key QUATEVAN_KEY.
 */
package jp.co.quatevan.smartphone.sdk.utils;

import android.content.Context;

import jp.co.quatevan.smartphone.sdk.common.utils.MetaDataUtil;
import jp.co.quatevan.smartphone.sdk.common.utils.StringUtil;

public class SpotIdUtil {

	public static volatile String spotId = "";

	public static String getSpotId(Context context) {
		// A non-empty cached value is returned directly, while an empty one is read again on every
		// call.
		if (StringUtil.isNotEmpty(spotId)) {
			return spotId;
		}
		synchronized (SpotIdUtil.class) {
			spotId = MetaDataUtil.getString(context, "QUATEVAN_KEY");
		}

		return spotId;
	}

}
