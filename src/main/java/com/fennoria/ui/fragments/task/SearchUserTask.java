/*
 * Runs one user search for a given query and page in the background, then hands the result to the
 * fragment's list. The background phase logs an analytics event, calls searchUsers and records
 * timing and rate-limit status on the fragment. It turns the result into null if the fragment no
 * longer has a current job running. The UI phase stops the swipe-refresh spinner and passes the
 * result, which may be null, to reflectNewUserDataToList together with the query and page, showing
 * an error toast when it is null.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.ui.fragments.SearchUserTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.MyLog;

import lombok.val;

import twitter4a.ResponseList;
import twitter4a.Twitter;
import twitter4a.TwitterException;
import twitter4a.User;

public class SearchUserTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<User>, SearchUserTimelineFragment> {

    private final String mQuery;
    private final int mPage;

    public SearchUserTask(SearchUserTimelineFragment fragment, String query, int page) {
        super(fragment);
        mQuery = query;
        mPage = page;
    }

    @Override
    protected ResponseList<User> doInBackgroundWithInstanceFragment(Twitter twitter, SearchUserTimelineFragment fragment, String... args) throws TwitterException {

        ResponseList<User> result = null;

        try {
            val act = fragment.getFennoRiaActivity();
            val firebaseAnalytics = act.getFirebaseAnalytics();
            firebaseAnalytics.selectContent("/twitter/" + fragment.getPaneInfo().type);

            val t1 = System.currentTimeMillis();

            // 実際の取得
            result = twitter.searchUsers(mQuery, mPage);

            fragment.setLastTwitterRequestProfile("searchUsers", t1);

            if (result == null) {
                MyLog.i("result is null");
            } else if (!fragment.isCurrentJobRunning()) {
                MyLog.i("task canceled");
                result = null;
            } else {
                fragment.setLastRateLimitStatus(result.getRateLimitStatus());
            }
        }catch(TwitterException e) {
            // Rate-limit details from the failed call are kept on the fragment before the
            // exception is rethrown.
            fragment.setLastRateLimitStatus(e.getRateLimitStatus());
            throw e;
        }

        return result;
    }

    @Override
    protected void onPostExecuteWithContextFragment(ResponseList<User> result, Context context, SearchUserTimelineFragment fragment) {
        // Each break ends the UI update: a dead fragment or changed account, a task that is no
        // longer current, or a background activity.
        do {
            if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
                break;
            }
            if (!fragment.unsetCurrentTask(this)) {
                break;
            }

            // lastLoadedTime 更新
            if (result != null) {
                // The load time is updated only for a non-null result, and before the foreground
                // check, so it is kept even when the UI is not refreshed.
                fragment.mLastLoadedTime = System.currentTimeMillis();
                MyLog.d(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (SearchUserTask)");
            }

            val tpa = fragment.getFennoRiaActivity();
            // バックグラウンドなら更新しない
            if (tpa != null && tpa.mIsForeground) {
                // ok
            } else {
                MyLog.w("バックグラウンドなので終了する");
                break;
            }

            // A null result still goes on to reflectNewUserDataToList after the toast.
            if (result == null) {
                showCommonTwitterErrorMessageToast();
            }

            // スワイプリフレッシュの回転中パネルを OFF にする
            fragment.setSwipeRefreshLayoutRefreshing(false);

            // リスト更新
            fragment.reflectNewUserDataToList(result, mQuery, mPage);

            tpa.onFennoRiaPageLoaded();

            // ここでGoogleAnalyticsを送信
            TPUtil.dispatchGATracker();

        } while (false);
    }


}
