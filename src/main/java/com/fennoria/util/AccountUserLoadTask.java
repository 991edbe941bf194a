/*
 * Background task that loads the Twitter user for each selectable account and hands the account
 * list plus a userId-to-user map to a subclass. The list is fixed in the constructor.
 * doInBackground fills the map through AccountLoadTaskUtil with one shared Twitter instance, and
 * the final onPostExecute forwards both to the abstract overload.
 */
package com.fennoria.util;

import android.app.Activity;

import com.fennoria.AccountConfig;
import com.fennoria.TPAccount;

import java.util.HashMap;
import java.util.List;

import jp.quasatro.util.ProgressTask;

import twitter4a.Twitter;
import twitter4a.User;

public abstract class AccountUserLoadTask extends ProgressTask<Void, Void, Void> {
	protected final Activity mActivity;
	private List<TPAccount> mSelectableAccounts;
	private final HashMap<Long, User> mUserMap = new HashMap<Long, User>();

	public AccountUserLoadTask(Activity activity, List<TPAccount> targetAccounts) {
		mActivity = activity;
		if (targetAccounts == null) {
			mSelectableAccounts = AccountConfig.getAccountsWithNewInstance(mActivity);
		} else {
			mSelectableAccounts = targetAccounts;
		}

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
			User user = AccountLoadTaskUtil.loadTwitterAccountUser(activity, twitter, targetAccount.screenName);
			// Accounts whose user cannot be loaded get no entry, so subclasses must expect missing
			// keys.
			if (user == null) {
				continue;
			}
			mUserMap.put(targetAccount.userId, user);
		}
		return null;
	}

	@Override
	final protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		onPostExecute(mSelectableAccounts, mUserMap);
	}
	
	abstract protected void onPostExecute(List<TPAccount> accounts, HashMap<Long, User> userMap);

}
