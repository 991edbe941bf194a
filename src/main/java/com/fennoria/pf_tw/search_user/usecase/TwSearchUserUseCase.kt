/*
 * Runs a paged user search for one query against the Twitter v1 API and hands the users to the
 * owning fragment's list. searchAsync gets a Twitter instance through a runner tied to the
 * fragment's view model, runs the request in the background step, then passes the outcome to the
 * post-step. The background step returns null both when the call yields nothing and when the view
 * model's job has stopped.
 */
package com.fennoria.pf_tw.search_user.usecase

import com.fennoria.core_tw.util.getV1
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import com.fennoria.pf_tw.search_user.TwSearchUserTimelineFragment
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.User

class TwSearchUserUseCase(private val f: TwSearchUserTimelineFragment, private val mQuery: String, private val mPage: Int) {
    private val logger = f.logger
    private suspend fun doInBackgroundWithInstanceFragment(twitter: Twitter): ResponseList<User>? {
        // The request goes through a rate-limit profile keyed by pane type and "searchUsers", then
        // through the API gate, which logs it as "v1.searchUsers".
        val result = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
            "/twitter/" + f.paneInfo.type,
            "searchUsers"
        ) {
            TPTwitterAPIGate(logger).call("v1.searchUsers"){
                twitter.getV1().searchUsers(mQuery, mPage)
            }
        }
        if (result == null) {
            logger.i("result is null")
            return null
        }
        // Checked after the call returns, so a result arriving after the job stopped is dropped
        // rather than shown.
        return if (!f.pagerFragmentViewModel.isCurrentJobRunning()) {
            // キャンセルされたらここに入る
            logger.i("task canceled")
            null
        } else {
            result
        }
    }

    private fun onPostExecuteWithContextFragment(result: ResponseList<User>?) {
        // Load time is recorded before the foreground check, so it is set even when the list is
        // not updated.
        if (result != null) {
            f.pagerFragmentViewModel.setLastLoadedTime()
        }
        val fennoRiaActivity = f.fennoRiaActivity
        if (fennoRiaActivity == null || !fennoRiaActivity.mIsForeground) {
            logger.ww("バックグラウンドなので終了する")
            return
        }

        if (result == null) {
            f.pagerFragmentViewModel.handleException(null)
        }
        f.setSwipeRefreshLayoutRefreshing(false)
        // A null result is still passed, together with the query and page.
        f.reflectNewUserDataToList(result, mQuery, mPage)
        // 未読数の更新を通知
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    suspend fun searchAsync() {
        val runner = FragmentCoroutineRunner(f.pagerFragmentViewModel)
        val result = runner.runWithTwitterInstance(null) { twitter ->
            doInBackgroundWithInstanceFragment(twitter)
        }
        onPostExecuteWithContextFragment(result)
    }
}
