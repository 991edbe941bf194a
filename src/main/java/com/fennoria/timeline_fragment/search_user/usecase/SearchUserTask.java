/*
 * Runs one user search for a fixed query and page and feeds the result to the search-user timeline
 * fragment. The background step logs an analytics event and calls searchUsers. It records timing
 * and rate-limit status, taking the status from the exception on failure, and returns null when
 * the result is null or the fragment's job has stopped. Post-execute continues only if this task
 * was still the fragment's current one. It stamps the load time on a result, and only in the
 * foreground it shows an error toast for null, stops the refresh indicator and passes the result,
 * even null, to the list.
 */
package com.fennoria.timeline_fragment.search_user.usecase;

import android.content.Context;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.timeline_fragment.search_user.SearchUserTimelineFragment;

import jp.quasatro.util.MyLog;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public final class SearchUserTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<User>, SearchUserTimelineFragment> {
    /**
     * The query and page stay fixed for the task, so the list update receives exactly the values
     * that were searched.
     */
    public final String mQuery;
    public final int mPage;

    public SearchUserTask(SearchUserTimelineFragment fragment, String mQuery, int mPage) {
        super(fragment);
        this.mQuery = mQuery;
        this.mPage = mPage;
    }

    @Override
    public ResponseList<User> doInBackgroundWithInstanceFragment(Twitter twitter, SearchUserTimelineFragment f, String... params) {
        f.getFirebaseAnalytics().selectContent("/twitter/" + f.getPaneInfo().getType());
        try {
            long startTime = System.currentTimeMillis();
            ResponseList<User> result = twitter.searchUsers(mQuery, mPage);
            f.setLastTwitterRequestProfile("searchUsers", startTime);
            if (result == null) {
                MyLog.i("result is null");
                return null;
            }
            // Checked after the request returns, so a job stopped meanwhile discards a response
            // that has already been fetched.
            if (!f.isCurrentJobRunning()) {
                MyLog.i("task canceled");
                return null;
            }
            f.setLastRateLimitStatus(result.getRateLimitStatus());
            return result;
        } catch (TwitterException e) {
            // The rate-limit status is stored before rethrowing, so the fragment keeps it even
            // when the search fails.
            f.setLastRateLimitStatus(e.getRateLimitStatus());
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onPostExecuteWithContextFragment(ResponseList<User> result, Context context, SearchUserTimelineFragment f) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // A false result means another task has replaced this one, so its result is dropped.
        if (!f.unsetCurrentTask(this)) return;

        if (result != null) {
            // Set only on success and before the foreground check, so the time is updated even
            // while the app is in the background.
            f.setMLastLoadedTime(System.currentTimeMillis());
            MyLog.d(" LastLoadedTime updated[" + f.getMLastLoadedTime() + "] (SearchUserTask)");
        }

        FennoRiaInterface activity = f.getFennoRiaActivity();
        if (activity == null || !activity.getMIsForeground()) {
            MyLog.w("バックグラウンドなので終了する");
            return;
        }

        if (result == null) {
            showCommonTwitterErrorMessageToast();
        }
        f.setSwipeRefreshLayoutRefreshing(false);
        // Also called with null after the error toast, with the same query and page.
        f.reflectNewUserDataToList(result, mQuery, mPage);
        activity.onFennoRiaPageLoaded();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast does nothing at run time, so the checked exception escapes unchanged.
        throw (T) thrown;
    }
}
