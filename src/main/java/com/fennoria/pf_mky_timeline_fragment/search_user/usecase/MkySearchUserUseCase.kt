/*
 * Sends one Misskey user search request for a fragment and gives the result back to it.
 * searchAsync gets a Misskey instance through FragmentCoroutineRunner, and searchIn sends the
 * request under a rate limit keyed by pane type. Afterwards the load time is recorded and any
 * failure is reported. The users reach the fragment only while its activity is in the foreground.
 */
package com.fennoria.pf_mky_timeline_fragment.search_user.usecase

import android.content.Context
import com.fennoria.pf_mky_timeline_fragment.search_user.MkySearchUserTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.MyLogger
import misskey4j.Misskey
import misskey4j.api.request.users.UsersSearchRequest
import misskey4j.entity.User

class MkySearchUserUseCase(
    private val f: MkySearchUserTimelineFragment,
    val mQuery: String,
    val limit: Long,
    private val offset: Long,
) {
    private val logger: MyLogger = f.logger
    private suspend fun searchIn(misskey: Misskey, fragment: MkySearchUserTimelineFragment): Array<out User>? {
        val lastMisskeyRequestDelegate = fragment.pagerFragmentViewModel.lastMisskeyRequestDelegate
        // The rate-limit key joins a fixed prefix with the pane type, so limits are tracked
        // separately for each pane type.
        val key = "/mk/" + fragment.paneInfo.type
        val funcName = "searchUsers"
        val response = lastMisskeyRequestDelegate.withProfileRateLimit(key, funcName) {
            // search users
            val request = UsersSearchRequest.builder()
                .query(mQuery)
                .limit(limit)
                .detail(true)
                .localOnly(false)
                .build()
            misskey.users().search(request)
        }
        // A null from the rate-limited call counts as failure. A response is used only while the
        // fragment's job is still marked running; otherwise the search counts as cancelled and
        // returns null, which later shows the error message.
        if (response == null) {
            logger.i("result is null")
            return null
        } else if (fragment.pagerFragmentViewModel.isCurrentJobRunning()) {
            return response.get()
        }
        logger.i("task canceled")
        return null
    }

    suspend fun searchAsync() {
        val result = FragmentCoroutineRunner.runWithMisskeyInstance(f, null) { mk ->
            searchIn(mk, f)
        }
        // With no context left, nothing is delivered and the refresh spinner is left as it is.
        val context = f.safeGetContext() ?: return
        onPostExecuteWithContextFragment(result, context, f)
    }

    private fun onPostExecuteWithContextFragment(
        result: Array<out User>?,
        context: Context,
        fragment: MkySearchUserTimelineFragment
    ) {
        // The load time is recorded only on success. This happens before the foreground check, so
        // it is updated even when the UI is not.
        if (result != null) {
            fragment.pagerFragmentViewModel.setLastLoadedTime()
        }
        val fennoRiaActivity = fragment.fennoRiaActivity
        if (fennoRiaActivity == null || !fennoRiaActivity.mIsForeground) {
            logger.ww("バックグラウンドなので終了する")
            return
        }
        // On failure the error is shown, and reflectNewUserDataToList below still receives the
        // null list.
        if (result == null) {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
        }
        fragment.setSwipeRefreshLayoutRefreshing(false)
        fragment.reflectNewUserDataToList(
            result?.toList(),
            mQuery,
            limit,
            offset
        )
        fragment.mainActivityViewModel.unreadCountUpdated.call()
    }
}
