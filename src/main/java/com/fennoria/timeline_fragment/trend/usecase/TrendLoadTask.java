/*
 * Fetches the trends for the location saved in preferences and applies them to the trend list
 * fragment. The background step needs both a saved location name and a woeid other than -1, else
 * it returns null. After a successful fetch it records request timing, writes the raw JSON to the
 * tab cache file that TrendCacheFileLoadTask reads, and stores the rate-limit status. The
 * main-thread step stamps the last-loaded time and refreshes the list, but only while the fragment
 * is alive, still owns this task and its activity is in the foreground.
 */
package com.fennoria.timeline_fragment.trend.usecase;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.fennoria.common.util.PrefUtil;
import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.timeline_fragment.trend.TrendListFragment;

import i.f.b.g_2;

import jp.quasatro.util.MyLog;

import twitter4j.Trends;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

public final class TrendLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, Trends, TrendListFragment> {
    public TrendLoadTask(TrendListFragment trendListFragment) {
        super(trendListFragment);
        g_2.b(trendListFragment, "fragment");
    }

    @Override // com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
    public Trends doInBackgroundWithInstanceFragment(Twitter twitter, TrendListFragment f, String... params) {
        int woeid;
        g_2.b(twitter, "twitter");
        g_2.b(f, "f");
        g_2.b(params, "params");
        SharedPreferences sharedPreferences = PrefUtil.getSharedPreferences(f.getActivity());
        if (sharedPreferences == null) {
            return null;
        }
        String string = sharedPreferences.getString("SelectedLocationName", null);
        // A name alone is not enough: a woeid of -1, the default when none is saved, also ends the
        // task with null.
        if (string == null || (woeid = sharedPreferences.getInt("SelectedLocationWoeid", -1)) == -1) {
            return null;
        }
        try {
            f.getFirebaseAnalytics().selectContent("/twitter/trends/" + string);
            // The start time is taken before the request so the profile records when the call
            // began.
            long currentTimeMillis = System.currentTimeMillis();
            Trends placeTrends = twitter.getPlaceTrends(woeid);
            f.setLastTwitterRequestProfile("getPlaceTrends", currentTimeMillis);
            String cacheFilename = f.getCacheFilename();
            // Without a cache filename the trends are still returned, just not written to disk.
            if (cacheFilename != null) {
                String rawJSON = TwitterObjectFactory.getRawJSON(placeTrends);
                Context context = mContextRef.get();
                g_2.a((Object) rawJSON, "json");
                f.dumpTabAccountCacheFile(context, cacheFilename, rawJSON);
            }
            g_2.a(placeTrends, "trends");
            f.setLastRateLimitStatus(placeTrends.getRateLimitStatus());
            return placeTrends;
        } catch (TwitterException e) {
            // The rate-limit status is kept even on failure, taken from the exception.
            f.setLastRateLimitStatus(e.getRateLimitStatus());
            // The generic parameter is inferred as an unchecked type, so the checked exception
            // escapes undeclared; the outer throw only tells the compiler this path never returns.
            throw rethrow$(e);
        }
    }

    @Override // com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
    public void onPostExecuteWithContextFragment(Trends trends, Context context, TrendListFragment f) {
        g_2.b(context, "context");
        g_2.b(f, "f");
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }
        // Only proceeds if this task was the fragment's current one, so a superseded task applies
        // nothing.
        if (f.unsetCurrentTask(this)) {
            if (trends != null) {
                // A failed fetch leaves the previous time in place, so the cache age check keeps
                // measuring from the last success.
                f.setMLastLoadedTime(System.currentTimeMillis());
                MyLog.d(" LastLoadedTime updated[" + f.getMLastLoadedTime() + "] (TwitterLoadTask)");
            }
            FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
            // Stops before the UI is touched, but after the last-loaded time is already updated.
            if (fennoRiaActivity == null || !fennoRiaActivity.getMIsForeground()) {
                MyLog.w("バックグラウンドなので終了する");
                return;
            }
            // A null result still reaches reflectTrendsToList below, after the error toast.
            if (trends == null) {
                showCommonTwitterErrorMessageToast();
            }
            f.setSwipeRefreshLayoutRefreshing(false);
            f.reflectTrendsToList(trends);
            fennoRiaActivity.onFennoRiaPageLoaded();
            ViewGroup mRecyclerView = f.getMRecyclerView();
            if (mRecyclerView != null) {
                mRecyclerView.requestFocus();
            } else {
                g_2.a();
                throw null;
            }
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
