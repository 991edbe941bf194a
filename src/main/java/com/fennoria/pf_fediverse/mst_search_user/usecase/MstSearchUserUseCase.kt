/*
 * Runs a Mastodon account search for the owning fragment and hands the found accounts to its list.
 * searchAsync runs searchIn through a FragmentCoroutineRunner and passes the result to
 * onPostExecuteWithContextFragment, which updates the view model and the fragment. A null result
 * stands for either a failed or a cancelled search.
 */
package com.fennoria.pf_fediverse.mst_search_user.usecase

import com.fennoria.core.FennoRiaInterface
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.mst_search_user.MstSearchUserTimelineFragment
import com.fennoria.pf_fediverse.runWithMastodonInstance
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Account

class MstSearchUserUseCase(private val f: MstSearchUserTimelineFragment, val mQuery: String, private val limit: Long, private val offset: Long) {
    private val logger = f.logger
    private val pagerFragmentViewModel = f.pagerFragmentViewModel

    suspend fun searchAsync() {
        val runner = FragmentCoroutineRunner(pagerFragmentViewModel)
        onPostExecuteWithContextFragment(
            runner.runWithMastodonInstance(null) { client ->
                searchIn(client)
            }
        )
    }

    /**
     * The last-loaded time is set only on success; the fragment's UI is touched only while the
     * activity is in the foreground, otherwise the result is just logged and dropped.
     */
    private fun onPostExecuteWithContextFragment(result: List<Account>?) {
        if (result != null) {
            pagerFragmentViewModel.setLastLoadedTime()
        }

        val activity: FennoRiaInterface? = f.fennoRiaActivity
        if (activity != null && activity.mIsForeground) {
            // A null here also comes from a cancelled search, so cancellation is reported through
            // handleException as well.
            if (result == null) {
                // 失敗
                pagerFragmentViewModel.handleException(null)
            }
            f.setSwipeRefreshLayoutRefreshing(false)
            // The list update is called even with a null result, together with the query, limit
            // and offset of this search.
            f.reflectNewUserDataToList(result, mQuery, limit, offset)
            f.mainActivityViewModel.unreadCountUpdated.call()
        } else {
            logger.ww("バックグラウンドなので終了する")
        }
    }

    private suspend fun searchIn(client: MastodonClient): List<Account>? {
        // The request is throttled by the rate-limit delegate, keyed by the pane type and
        // "searchUsers"; only account results are requested.
        val results = f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit("/mk/${f.paneInfo.type}", "searchUsers") {
            client.search
                .getSearch2(mQuery, true, null, "accounts")
                .executeAndGetValue()
        }

        // Checked after the network call, so a job cancelled while the request was in flight
        // discards its results.
        if (!pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.i("task canceled")
            return null
        }
        return results.accounts
    }

}
