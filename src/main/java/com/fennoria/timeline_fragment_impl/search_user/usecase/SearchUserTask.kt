/*
 * Runs a Twitter user search for one query and page on a background thread for a search-user
 * timeline fragment, then applies the result to that fragment's list on the main thread. The
 * background step logs an analytics event, calls searchUsers through the fragment's
 * request-profiling delegate, and stores the rate limit status on the fragment, including when the
 * call throws. The post-execute step goes on only if the fragment is alive, its account is
 * unchanged and this task is still the fragment's current task. It touches the refresh indicator
 * and the list only while the activity is in the foreground.
 */
package com.fennoria.timeline_fragment_impl.search_user.usecase

import android.content.Context

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.timeline_fragment_impl.search_user.SearchUserTimelineFragment

import jp.quasatro.util.MyLog

import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User

class SearchUserTask(
    fragment: SearchUserTimelineFragment,
    private val mQuery: String,
    private val mPage: Int
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<User>?, SearchUserTimelineFragment>(
    f = fragment
) {
    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: SearchUserTimelineFragment,
        vararg params: String
    ): ResponseList<twitter4j.User>? {
        val result: ResponseList<User>
        try {
            f.firebaseAnalytics.selectItem("/twitter/" + f.paneInfo.type, f.requireContext())
            val result0 = f.lastTwitterRequestDelegate.withProfile("searchUsers") { twitter.searchUsers(mQuery, mPage) }
            if (result0 == null) {
                MyLog.i("result is null")
                return null
            }
            result = result0
            // If the fragment's job stopped while the request was in flight, the result is dropped
            // and the rate limit is not recorded.
            if (!f.isCurrentJobRunning) {
                //非同期が終了してたら通知不要
                MyLog.i("task canceled")
                return null
            }
            f.lastRateLimitStatus = result.rateLimitStatus
        } catch (e: TwitterException) {
            // The failure's rate limit is kept as well, then the exception is rethrown so it still
            // reaches the caller.
            f.lastRateLimitStatus = e.rateLimitStatus
            throw e
        }
        return result
    }

    override fun onPostExecuteWithContextFragment(
        result: ResponseList<User>?,
        context: Context,
        f: SearchUserTimelineFragment
    ) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return

        //今回のタスク終了
        if (!f.unsetCurrentTask(this)) return

        // The loaded time is set on success even when the app is in the background, before the
        // foreground check below.
        if (result != null) {
            f.setLastLoadedTime()
        }

        // バックグラウンドでも要求自体は可能、swipeRefresherは可視状態のみで更新
        val fennoRiaActivity = f.fennoRiaActivity
        if (fennoRiaActivity == null || !fennoRiaActivity.mIsForeground) {
            MyLog.w("バックグラウンドなので終了する")
            return
        }

        // リスト表示
        if (result == null) {
            showCommonTwitterErrorMessageToast()
        }
        f.setSwipeRefreshLayoutRefreshing(false)
        // Called with a null result too, right after the error toast, so the list code must accept
        // null.
        f.reflectNewUserDataToList(result, mQuery, mPage)
        f.mainActivityViewModel.unreadCountUpdated.call()
    }
}
