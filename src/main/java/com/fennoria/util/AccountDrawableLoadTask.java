/*
 * Background task that builds an icon drawable for each selectable account and hands the accounts
 * plus a userId-to-drawable map to a subclass. The account list is fixed in the constructor and
 * doInBackground fills the map. The final onPostExecute closes any progress dialog before calling
 * the abstract overload.
 */
package com.fennoria.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.b.a.a.a.a_2;
import com.fennoria.AccountConfig;
import com.fennoria.TPAccount;
import com.fennoria.core.util.IconUtil;

import java.util.HashMap;
import java.util.List;

import jp.quasatro.util.ProgressTask;

import twitter4a.Twitter;

public abstract class AccountDrawableLoadTask extends ProgressTask<Void, Void, Void> {
	protected final Activity mActivity;
	private List<TPAccount> mSelectableAccounts;
	private final HashMap<Long, Drawable> mUserDrawable = new HashMap<Long, Drawable>();
	private final int mIconSizeDip;

	public AccountDrawableLoadTask(Activity activity, List<TPAccount> targetAccounts, int iconSizeDip) {
		mActivity = activity;
		// A null list means all configured accounts. The empty check below also replaces a
		// passed-in empty list with an automatically created default account list.
		if (targetAccounts == null) {
			mSelectableAccounts = AccountConfig.getAccountsWithNewInstance(mActivity);
		} else {
			mSelectableAccounts = targetAccounts;
		}

		mIconSizeDip = iconSizeDip;

		// 1つも無い場合はデフォルトアカウントを自動的に追加しておく
		if (mSelectableAccounts.size() == 0) {
			mSelectableAccounts = AccountConfig.getAccountsAutoMakeIfNoAccount(mActivity);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {

		final Activity activity = mActivity;
		final List<TPAccount> accounts = mSelectableAccounts;

		final Twitter twitter = AccountUtil.getTwitterInstance(activity);
		for (TPAccount targetAccount : accounts) {
			// This callback fires only just before a network download, so the progress dialog
			// appears only when some icon is not cached.
			Drawable drawable = AccountLoadTaskUtil.loadTwitterAccountIconDrawable(activity, twitter, targetAccount.screenName, mIconSizeDip, new Runnable() {
				@Override
				public void run() {
					publishProgress();
				}
			});
			// A failed load gets an IconUtil iconic-font drawable, so every account gets a map
			// entry; accounts sharing a userId overwrite one another.
			if (drawable == null) {
				drawable = IconUtil.createIconicFontDrawable(activity, a_2.USER, mIconSizeDip);
			}
			mUserDrawable.put(targetAccount.userId, drawable);
		}
		
		return null;
	}

	@Override
	final protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		myCloseProgressDialog();
		
		onPostExecute(mSelectableAccounts, mUserDrawable);
	}
	
	abstract public void onPostExecute(List<TPAccount> accounts, HashMap<Long, Drawable> userDrawables);

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		
		// 必要になったタイミングで進捗ダイアログを表示
		if (mDialog == null) {
			myShowProgressDialog(mActivity, "Loading...");
		}
	}
}
