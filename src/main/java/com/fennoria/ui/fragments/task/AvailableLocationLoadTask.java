/*
 * Loads the list of locations that have trends in the background through the trend list fragment.
 * A progress dialog stays open for the whole run. On completion, a null result shows the common
 * error toast. Otherwise the locations are stored on the fragment and locations for its country
 * code are loaded next.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.ui.fragments.TrendListFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import twitter4a.Location;
import twitter4a.Twitter;
import twitter4a.TwitterException;

public final class AvailableLocationLoadTask
		extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, List<? extends Location>, TrendListFragment> {

	public AvailableLocationLoadTask(@NotNull TrendListFragment trendListFragment) {
		super(trendListFragment);
	}

	@Nullable
	@Override
	protected final List<Location> doInBackgroundWithInstanceFragment(
			@NotNull Twitter twitter, @NotNull TrendListFragment f, @NotNull String... params) throws TwitterException {

		// The fragment performs the API call; a TwitterException propagates to the base task.
		return f.loadAndDumpAvailableLocations(twitter);
	}
	
	@Override
	protected final void onPostExecuteWithContextFragment(List<? extends Location> locations, @NotNull Context context, @NotNull TrendListFragment f) {

		// The dialog is closed before the liveness check, so it cannot stay open when the fragment
		// is gone.
		myCloseProgressDialog();

		if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
			return;
		}
		
		// A null list is treated as a failed request.
		if (locations == null) {
			showCommonTwitterErrorMessageToast();
			
		} else {
			f.setAvailableLocations(locations);
			// 対象国のロケーションを読み込む
			f.loadLocationsForCountryCode();
		}
	}
	
	@Override
	protected final void onPreExecute() {
		// The dialog uses the context held by the base task's weak reference.
		myShowProgressDialog(this.mContextRef.get(), "Loading...");
		super.onPreExecute();
	}
}
