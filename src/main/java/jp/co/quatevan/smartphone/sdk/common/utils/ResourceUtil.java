/*
 * Opens a resource stream by name, trying the class loader first and then the activity's assets,
 * and returns null when neither source yields it.
 */
package jp.co.quatevan.smartphone.sdk.common.utils;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.co.quatevan.smartphone.sdk.common.log.MLog;

public class ResourceUtil {
	/**
	 * リソースを取得します．
	 * <p>
	 * Class#getResourceAsStreamでは取得できない場合，
	 * AssetManager経由で取得を試みます.
	 *
	 * @param activity
	 * @param resPath
	 * @return 取得出来ない場合nullを返す
	 */
	public static InputStream getResourceAsStream(Activity activity, String resPath) {
		// A relative resPath resolves against this class's package, and a miss returns null rather
		// than throwing, which lets the asset fallback run.
		InputStream is = ResourceUtil.class.getResourceAsStream(resPath);

		if (is != null) {
			return is;
		}

		if (activity != null) {
			try {
				AssetManager assets = activity.getAssets();
				if (assets != null) {
					return assets.open(resPath);
				}
			} catch (FileNotFoundException e1) {
				MLog.d("file not found " + resPath, e1);
			} catch (IOException e1) {
				MLog.d("failed to read " + resPath, e1);
			}
		}

		return null;
	}
}
