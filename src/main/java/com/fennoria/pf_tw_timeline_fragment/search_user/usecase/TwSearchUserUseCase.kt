/*
 * Runs a paged user search for a search-user timeline fragment and applies the outcome to its UI.
 * searchAsync fetches through FragmentCoroutineRunner inside a rate-limit wrapper. The result
 * becomes null if the view model reports the job is no longer running. If the fragment still has a
 * context, a non-null result stamps the load time. Only while the activity is in the foreground
 * does it then show errors, stop the refresh spinner, refresh the list and signal unread counts.
 */
package com.fennoria.pf_tw_timeline_fragment.search_user.usecase

import android.content.Context
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.pf_tw_timeline_fragment.search_user.TwSearchUserTimelineFragment
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.MyLogger
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.User

class TwSearchUserUseCase(
    private val f: TwSearchUserTimelineFragment,
    val mQuery: String,
    val mPage: Int,
) {
    private val logger: MyLogger = f.logger
    suspend fun searchAsync() {
        val result = FragmentCoroutineRunner.runWithTwitterInstance(f, null) { twitter ->
            doInBackgroundWithInstanceFragment(twitter, f)
        }
        // With no context the method returns here, so nothing is updated, not even the last-loaded
        // time.
        val context = f.safeGetContext()
            ?: return

        onPostExecuteWithContextFragment(result, context, f)
    }

    private fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        fragment: TwSearchUserTimelineFragment
    ): ResponseList<User>? {
        // The key passed to the rate-limit wrapper joins "/twitter/" with the pane type, alongside
        // the "searchUsers" name. A null result is logged and treated as failure.
        val result = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate
            .withProfileRateLimit("/twitter/" + fragment.paneInfo.type, "searchUsers") {
                return@withProfileRateLimit twitter.searchUsers(mQuery, mPage)
            }

        if (result == null) {
            logger.i("result is null")
            return null
        }
        // ジョブキャンセルされていたらここでお終い
        if (fragment.pagerFragmentViewModel.isCurrentJobRunning.not()) {
            logger.i("task canceled")
            return null
        }
        return result
    }

    private fun onPostExecuteWithContextFragment(
        result: ResponseList<User>?,
        context: Context,
        fragment: TwSearchUserTimelineFragment
    ) {
        if (result != null) {
            fragment.pagerFragmentViewModel.setLastLoadedTime()
        }
        val fennoRiaActivity = fragment.fennoRiaActivity
        // When the activity is not in the foreground, only the log line runs and the swipe spinner
        // is left as it is.
        if (fennoRiaActivity != null && fennoRiaActivity.mIsForeground) {
            // A null result, whether from failure or cancellation, shows the common error message.
            // It is still passed on to reflectNewUserDataToList.
            if (result != null) {
                // OK
            } else {
                // エラー表示
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
            }

            // スワイプリフレッシュ----------
            // スワイプリフレッシュ中だったら中止する
            fragment.setSwipeRefreshLayoutRefreshing(false)
            // リストデータの更新と通知
            fragment.reflectNewUserDataToList(result, mQuery, mPage)

            // 未読数更新
            fragment.mainActivityViewModel.unreadCountUpdated.call()
        } else {
            logger.ww("バックグラウンドなので終了する")
        }
    }
}
