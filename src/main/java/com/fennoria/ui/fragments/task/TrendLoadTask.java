/*
 * Loads the trend topics for the location saved in preferences on a background thread and then
 * shows them in the trend list fragment. The background step returns null when preferences, a
 * saved location name or WOEID, or the activity are missing. On success it writes the raw JSON to
 * the fragment's cache file and records the rate limit status. On a TwitterException it records
 * the rate limit status and rethrows. The post-execute step drops results for a dead or replaced
 * fragment, updates the load time only on a non-null result, and touches the UI only while the
 * activity is in the foreground.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;

import com.fennoria.FennoRia;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.ui.fragments.TrendListFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.util.MyLog;

import org.jetbrains.annotations.NotNull;

import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;
import twitter4a.Trends;
import twitter4a.Twitter;

public final class TrendLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, Trends, TrendListFragment> {

    public TrendLoadTask(@NotNull TrendListFragment fragment) {
        super(fragment);
    }

    @Override
    protected final Trends doInBackgroundWithInstanceFragment(@NotNull Twitter twitter, @NotNull TrendListFragment f, @NotNull String... params) throws TwitterException {
        Trends result;
        SharedPreferences pref = PrefUtil.getSharedPreferences(f.getActivity());
        if (pref == null) {
            result = null;
        } else {
            // Both keys must be set. A WOEID of -1 is the default for a missing key, so it counts
            // as no saved location, and the task returns null, which later shows the error toast.
            String selectedLocationName = pref.getString("SelectedLocationName", null);
            int selectedLocationWoeid = pref.getInt("SelectedLocationWoeid", -1);
            if (selectedLocationName != null && selectedLocationWoeid != -1) {
                try {
                    FennoRia activity = (FennoRia) f.getFennoRiaActivity();
                    if (activity == null) {
                        result = null;
                    } else {
                        activity.getFirebaseAnalytics().selectContent("/twitter/trends/" + selectedLocationName);

                        // The time is taken before the request, so the recorded profile carries
                        // the moment the call started, not when it returned.
                        long triedMillis = System.currentTimeMillis();
                        result = twitter.getPlaceTrends(selectedLocationWoeid);
                        f.setLastTwitterRequestProfile("getPlaceTrends", triedMillis);

                        // The cache is written only when the fragment has a cache filename; the
                        // rate limit is recorded either way.
                        String cacheFilename = f.getCacheFilename();
                        if (cacheFilename != null) {
                            String rawJSON = TwitterObjectFactory.getRawJSON(result);
                            f.dumpTabAccountCacheFile(f.getActivity(), cacheFilename, rawJSON);
                        }
                        f.setLastRateLimitStatus(result.getRateLimitStatus());
                    }
                } catch (TwitterException e) {
                    // The rate limit is stored before rethrowing, so the fragment keeps the latest
                    // limit data even when the call fails.
                    f.setLastRateLimitStatus(e.getRateLimitStatus());
                    throw e;
                }
            } else {
                result = null;
            }
        }
        return result;
    }

    @Override
    protected final void onPostExecuteWithContextFragment(Trends result, @NotNull Context context, @NotNull TrendListFragment f) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // If unsetCurrentTask returns false, another task has replaced this one, so this stale
        // result is ignored.
        if (!f.unsetCurrentTask(this)) {
            return;
        }
        if (result != null) {
            f.mLastLoadedTime = System.currentTimeMillis();
            MyLog.debug(" LastLoadedTime updated[" + f.mLastLoadedTime + "] (TwitterLoadTask)");
        }

        FennoRia activity = (FennoRia) f.getFennoRiaActivity();
        if (activity != null && activity.mIsForeground) {
            if (result == null) {
                showCommonTwitterErrorMessageToast();
            }

            f.setSwipeRefreshLayoutRefreshing(false);

            // This is called even for a null result, after the error toast.
            f.reflectTrendsToList(result);

            activity.onFennoRiaPageLoaded();

            RecyclerView mRecyclerView = f.getMRecyclerView();
            mRecyclerView.requestFocus();

        } else {
            MyLog.info("バックグラウンドなので終了する");
        }
    }
}
