/*
 * Opens a link passed in the launching intent. A link of the tl.gd post form is fetched in the
 * background and shown in a dialog with the author, text and post time. Any other link shows a
 * toast and closes the activity. If the fetch gives no result, or the user picks the browser
 * button, the link opens in an external browser and the activity finishes; OK or cancel just
 * finishes it.
 */
package com.fennoria.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import b.v;
import b.x;
import b.y;
import b.z;

import com.fennoria.R;
import com.fennoria.core.util.TwitLongerUtil;

import jp.quasatro.util.HttpClientHolder;
import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.RegexUtil;

/**
 * TwitLonger のコンテンツ表示用クラス
 */
public class TwitLongerActivity extends Activity {
	
    private void setup(Uri data) {
		if (data == null) {
			MyLog.error("data is null");
			return;
		}

    	String url = data.toString();
    	MyLog.debug("TwitLongerActivity [" + url + "]");

		// A non-null first group means the link has the tl.gd post form; doInBackground runs the
		// same pattern again to get the post id.
		if( RegexUtil.extractFirstGroup(
				"https?://tl.gd/([^/]+)",
				url,
				null
		) != null ){
			// TwitLonger
    		showTwitLongerStatus(url);
    		
		}else{
			Toast.makeText(this, "not supported yet...", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		
		Intent intent = getIntent();
		if( intent == null ){
			MyLog.error("intent is null");
			return;
		}
		Uri data = intent.getData();
		setup(data);
	}
	
	/**
	 * TwitLonger ステータスを表示する
	 * 
	 * @param url 対象URL
	 */
	protected void showTwitLongerStatus(final String url) {
	    
	    // Starts an external view of the link and then finishes. If startActivity throws, for
	    // example when no app can open the link, the error is logged and the activity stays open.
	    final Runnable openExternalBrowserRunnable = new Runnable() {
			
			@Override
			public void run() {
				try {
					MyLog.debug("openExternalBrowser[" + url + "]");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					finish();
				} catch (Exception e) {
					MyLog.logException(e);
				}
			}
		};
    	
	    // The second runnable is the finish action, run on OK or cancel so the activity closes
	    // with the dialog.
	    new TwitLongerDialogTask(
	    		this,
	    		url,
	    		openExternalBrowserRunnable,
	    		new Runnable() {
					
					@Override
					public void run() {
                		TwitLongerActivity.this.finish();
					}
				}
    	).parallelExecute();
	}
	
	/**
	 * Static, so it holds no reference to the activity except through the context and runnables
	 * passed to its constructor.
	 */
	public static class TwitLongerDialogTask extends MyAsyncTask<Void, Void, TwitLongerUtil.TwitLongerResponse> {

		private final Context mContext;
		private final String mUrl;

		private final Runnable mOpenExternalBrowserRunnable;
		private final Runnable mOnFinishRunnable;

		public TwitLongerDialogTask(
				Context context_f,
				String url,
				final Runnable openExternalBrowserRunnable,
				final Runnable onFinishRunnable) {
			
			mContext = context_f;
			mUrl = url;
			mOpenExternalBrowserRunnable = openExternalBrowserRunnable;
			mOnFinishRunnable = onFinishRunnable;
		}

		private void showTwitLongerResponse(TwitLongerUtil.TwitLongerResponse tlResponse) {

		// Builds the dialog: the title is "@" plus the screen name, and the body is the content, a
		// blank line, then the post time.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    builder.setTitle("@" + tlResponse.screenName);
	    builder.setMessage(tlResponse.content + "\n\n" + tlResponse.postTime);
	    builder.setPositiveButton(R.string.common_ok,
	            new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    // Only the finish runnable is null-checked. The browser runnable is called
	                    // directly and must not be null.
	                    if( mOnFinishRunnable != null ){
	                        mOnFinishRunnable.run();
	                    }
	                }
	            }
	    );
	    builder.setNegativeButton(R.string.browser_open_browser_button,
	            new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    mOpenExternalBrowserRunnable.run();
	                }
	            }
	    );
	    // A back press or outside tap counts the same as OK and runs the finish runnable.
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
                if( mOnFinishRunnable != null ){
                    mOnFinishRunnable.run();
                }
			}
		});
	    builder.create().show();
		}

		@Override
		protected TwitLongerUtil.TwitLongerResponse doInBackground(Void... params) {
			TwitLongerUtil.TwitLongerResponse tlResponse = null;
			
			String postId = RegexUtil.extractFirstGroup(
					"https?://tl.gd/([^/]+)",
					mUrl,
					null
			); 
			// When the id cannot be extracted, no request is made and null is returned, which
			// onPostExecute turns into the browser fallback.
			if( postId != null ){
				v client = HttpClientHolder.getClient();
				y.a_2 builder = new y.a_2()
                .a("https://api.twitlonger.com/2/posts/" + postId)
                .a("GET", (z) null);
				builder.c.a(
						"X-API-KEY",
						"YOUR_TWITLONGER_API_KEY");
				y request = builder.d();
				x response = x.a(
						client,
						request,
						false
				);
				// What this returns decides the branch in onPostExecute: null opens the browser,
				// anything else shows the dialog.
				tlResponse = TwitLongerUtil.getTwitLongerRequest(response);
			}
			
			return tlResponse;
		}

		/**
		 * メインスレッド化：ＵＩの構築
		 */
		@Override
		protected void onPostExecute(TwitLongerUtil.TwitLongerResponse tlResponse) {
			// The progress dialog from onPreExecute is closed before either branch runs.
			myCloseProgressDialog();
			
			if( tlResponse != null ){
				// dialog
				showTwitLongerResponse(tlResponse);
			}else{
				mOpenExternalBrowserRunnable.run();
			}
		}

		/**
		 * 開始スレッド化
		 */
		@Override
		protected void onPreExecute() {
			// メインスレッド化
			myShowProgressDialog(mContext, "Loading...");
		}
	}

}
