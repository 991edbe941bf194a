/*
 * Searches accounts for one query and hands them to the search fragment. searchAsync gets a client
 * from FragmentCoroutineRunner and calls searchIn, which sends the request under the view model's
 * rate-limit delegate. The post step then updates, in order, the load time, the error display, the
 * refresh state and the list.
 */
package com.fennoria.pf_mst_timeline_fragment.search_user.usecase

import android.content.Context
import com.fennoria.pf_mst_timeline_fragment.search_user.MstSearchUserTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Account

class MstSearchUserUseCase(
    private val fragment: MstSearchUserTimelineFragment,
    private val mQuery: String,
    private val limit: Long,
    private val offset: Long,
) {
    private val logger = fragment.logger

    private suspend fun searchIn(client: MastodonClient): List<Account>? {
        // The rate-limit key joins "/mk/" with the pane type, and the action name is
        // "searchUsers".
        val results = fragment.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit(
            "/mk/${fragment.paneInfo.type}", "searchUsers"
        ) {
            client.search.getSearch2(mQuery, true, null, "accounts").execute()
        }
        // This check runs after the request returns, so a stopped job throws the response away and
        // null goes downstream.
        if (fragment.pagerFragmentViewModel.isCurrentJobRunning().not()) {
            logger.i("task canceled")
            return null
        }
        return results.accounts
    }

    suspend fun searchAsync() {
        val resultUser = FragmentCoroutineRunner.runWithMastodonInstance(fragment, null) { client ->
            searchIn(client)
        }
        // A detached fragment has no context, so the method stops before touching any UI.
        val context = fragment.safeGetContext() ?: return

        onPostExecuteWithContextFragment(resultUser, context, fragment)
    }

    private fun onPostExecuteWithContextFragment(
        resultUser: List<Account>?,
        context: Context,
        fragment: MstSearchUserTimelineFragment
    ) {
        if (resultUser != null) {
            fragment.pagerFragmentViewModel.setLastLoadedTime()
        }

        // The load time is already recorded above, so it is kept even when this background check
        // ends the run.
        if (fragment.fennoRiaActivity?.mIsForeground != true) {
            logger.ww("バックグラウンドなので終了する")
            return
        }

        if (resultUser == null) {
            // エラーメッセージを表示する
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
        }
        fragment.setSwipeRefreshLayoutRefreshing(false)

        // This runs on null too. Limit and offset are not sent with the request; they are only
        // passed through here.
        fragment.reflectNewUserDataToList(resultUser, mQuery, limit, offset)

        fragment.mainActivityViewModel.unreadCountUpdated.call()
    }
}
