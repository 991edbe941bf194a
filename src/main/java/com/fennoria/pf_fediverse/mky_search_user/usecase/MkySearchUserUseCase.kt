/*
 * Performs one Misskey user search and delivers the outcome to the fragment that started it.
 * searchAsync runs searchIn with a Misskey instance, then passes its result, or null, to
 * onPostExecuteWithContextFragment. searchIn sends a users search request through a rate-limit
 * wrapper and returns null when there is no result or the job is no longer running.
 */
package com.fennoria.pf_fediverse.mky_search_user.usecase

import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.mky_search_user.MkySearchUserTimelineFragment
import com.fennoria.pf_fediverse.runWithMisskeyInstance
import misskey4j.Misskey
import misskey4j.api.request.users.UsersSearchRequest
import misskey4j.entity.User

class MkySearchUserUseCase(
    private val fragment: MkySearchUserTimelineFragment,
    val mQuery: String,
    val limit: Long,
    private val offset: Long
) {

    private val pagerFragmentViewModel = fragment.pagerFragmentViewModel
    private val logger = pagerFragmentViewModel.logger


    private fun onPostExecuteWithContextFragment(userList: Array<out User>?) {

        // Only a non-null result counts as a load for the last-loaded time.
        if (userList != null) {
            pagerFragmentViewModel.setLastLoadedTime()
        }

        // Results reach the list only while the activity is in the foreground; otherwise they are
        // dropped and only a warning is logged.
        if (fragment.fennoRiaActivity?.mIsForeground == true) {
            // ListAdapter に設定
            if (userList == null) {
                // A null list is reported as an error, yet still passed on below so the spinner
                // stops.
                pagerFragmentViewModel.handleException(null)
            }

            fragment.setSwipeRefreshLayoutRefreshing(false)
            fragment.reflectNewUserDataToList(userList?.toList(), mQuery, limit, offset)

            // 未読数更新
            fragment.mainActivityViewModel.unreadCountUpdated.call()
            return
        }

        logger.ww("バックグランドなので終了する")
    }


    private suspend fun searchIn(misskey: Misskey, fragment: MkySearchUserTimelineFragment): Array<out User>? {
        // ユーザー検索
        val path = "/mk/" + fragment.paneInfo.type
        val label = "searchUsers" // API名

        val result = pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit(
            path,
            label
        ) {
            misskey.users().search(
                UsersSearchRequest.builder()
                    .query(mQuery)
                    .limit(limit)
                    .detail(true)
                    .localOnly(false) // ローカル以外も
                    .build()
            )
        }

        if (result == null) {
            logger.i("result is null")
            return null
        }

        // Checked after the request returns, so a job cancelled while waiting discards its
        // response.
        if (!pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.i("task canceled")
            return null
        }
        return result.get()
    }

    // APIアクセスを実行
    suspend fun searchAsync() {
        val fragmentCoroutineRunner = FragmentCoroutineRunner(pagerFragmentViewModel)

        val userList = fragmentCoroutineRunner.runWithMisskeyInstance(null) { misskey ->
            searchIn(misskey, fragment)
        }

        onPostExecuteWithContextFragment(userList)
    }

}
