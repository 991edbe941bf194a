/*
 * Runs AdLogic.loadAd on an AsyncTask background thread, using the first QuateVanJs argument and a
 * weakly held WebView.
 */
package jp.co.quatevan.smartphone.sdk.task;

import android.os.AsyncTask;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import jp.co.quatevan.smartphone.sdk.QuateVanJs;
import jp.co.quatevan.smartphone.sdk.logic.AdLogic;

public class AdTask extends AsyncTask<QuateVanJs, Integer, Void> {

	public WeakReference<WebView> viewRef;
	public AdLogic adLogic = new AdLogic();

	public AdTask(WebView view) {
		this.viewRef = new WeakReference<WebView>(view);
	}

	@Override
	public Void doInBackground(QuateVanJs... params) {
		QuateVanJs mad = params[0];
		// If the view has already been collected, the value is null and loadAd only logs and
		// returns.
		WebView view = viewRef.get();
		adLogic.loadAd(view, mad);
		return null;
	}
}
