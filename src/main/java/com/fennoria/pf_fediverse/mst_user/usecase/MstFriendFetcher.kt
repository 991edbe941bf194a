/*
 * Loads one page of Mastodon accounts for a user-list pane and shows it in the owning fragment.
 * startAsync gets a client through the view model's coroutine runner and passes it to fetchUsers.
 * fetchUsers picks the API call from the pane type in the shared pager view model, rate-limits it,
 * and drops the result if the job has stopped. startAsync then records the load time, reports
 * failures, stops the refresh spinner and passes the page to the fragment.
 */
package com.fennoria.pf_fediverse.mst_user.usecase

import com.fennoria.domain.PaneType
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.mst_user.MstUserTimelineFragment
import com.fennoria.pf_fediverse.runWithMastodonInstance
import mastodon4j.MastodonClient
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Account

class MstFriendFetcher(private val f: MstUserTimelineFragment) {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = pagerFragmentViewModel.logger
    /**
     * Returns null for pane types it does not handle, when the chosen request yields null, or when
     * the job was cancelled during the request.
     */
    private suspend fun fetchUsers(client: MastodonClient, range: Range): Pageable<Account>? {
        val paneInfo = pagerFragmentViewModel.paneInfo
        val result: Pageable<Account>? = when (paneInfo.type) {
            PaneType.MST_LIST_MEMBER -> {
                val listId = paneInfo.param.listIdAsLong
                logger.dd { "target list [$listId]" }
                // Each branch runs its request through the shared rate-limit delegate, tagged with
                // its own path and method name, and reads the outcome from .value.
                pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(
                    "/m/listMember",
                    "getListAccounts"
                ) {
                    client.lists.getListAccounts(listId, range).execute()
                }.value
            }
            PaneType.MST_FOLLOW -> {
                val userId = paneInfo.param.userId
                logger.dd { "target user [$userId]" }
                pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(
                    "/m/following",
                    "getFollowing"
                ) {
                    client.accounts.getFollowing(userId, range).execute()
                }.value
            }
            PaneType.MST_FOLLOWER -> {
                val userId = paneInfo.param.userId
                logger.dd { "target user [$userId]" }
                pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(
                    "/m/followers",
                    "getFollowers"
                ) {
                    client.accounts.getFollowers(userId, range).execute()
                }.value
            }
            PaneType.MST_BLOCKS -> {
                pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(
                    "/m/blocks",
                    "getBlocks"
                ) {
                    client.blocks.getBlocks(range).execute()
                }.value
            }
            PaneType.MST_FOLLOW_REQUESTS -> {
                pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(
                    "/m/followRequests",
                    "getFollowRequests"
                ) {
                    client.followRequests.getFollowRequests(range).execute()
                }.value
            }
            // Suggestions come back as one unpaged list, so the range is ignored; each suggestion
            // is reduced to its account and wrapped in a Pageable with a null link.
            PaneType.MST_SUGGESTED_USERS -> {
                pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(
                    "/m/suggested_users",
                    "getSuggestions"
                ) {
                    client.accounts.getSuggestions().execute()
                }.value.map {
                    it.account
                }.let {
                    Pageable(it, null)
                }
            }
            else -> {
                null
            }
        }
        if (result == null) {
            logger.ii("result is null")
            return null
        }

        // Checked after the request returns, so a page that arrives after the job was cancelled is
        // discarded.
        if (!pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.ii("task canceled")
            return null
        }
        return result
    }

    suspend fun startAsync(range: Range) {
        val result: Pageable<Account>? = FragmentCoroutineRunner(pagerFragmentViewModel).runWithMastodonInstance(null) {
            fetchUsers(it, range)
        }
        // The load time is updated on success even when the app is in the background and the list
        // is not redrawn.
        if (result != null) {
            pagerFragmentViewModel.setLastLoadedTime()
        }

        // When the activity is not in the foreground, it returns before any UI work, so no error
        // is reported and the spinner is left unchanged.
        if (f.fennoRiaActivity?.mIsForeground != true) {
            logger.ww("バックグラウンドなので終了する")
            return
        }
        // A null result can mean failure, cancellation or an unsupported pane, and each of these
        // is reported the same way.
        if (result == null) {
            pagerFragmentViewModel.handleException(null)
        }
        f.setSwipeRefreshLayoutRefreshing(false)

        // 画面に結果を反映
        f.reflectNewUserDataToList(result, range)

        // Fires after the list has been updated, whether or not the load succeeded.
        f.mainActivityViewModel.unreadCountUpdated.call()
    }
}
