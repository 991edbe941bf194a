/*
 * Loads one page of Mastodon accounts for a user-timeline fragment and shows it in the fragment's
 * list. startAsync runs fetchUsers with a Mastodon client through FragmentCoroutineRunner.
 * fetchUsers picks the API call from the pane type and wraps each call in the view model's profile
 * rate-limit delegate. A page is dropped when the view model reports that its current job has
 * stopped. startAsync then records the load time on success, and updates the list, refresh spinner
 * and unread count only while the activity is in the foreground.
 */
package com.fennoria.pf_mst_timeline_fragment.user.usecase

import com.fennoria.domain.PaneType
import com.fennoria.pf_mst_timeline_fragment.user.MstUserTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.MyLogger
import mastodon4j.MastodonClient
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Account

class MstFriendFetcher(private val f: MstUserTimelineFragment) {
    private val logger: MyLogger = f.logger

    /**
     * Returns null in three cases: a pane type with no account endpoint, a null response, or a
     * page that arrives after the view model's job has stopped.
     */
    private suspend fun fetchUsers(client: MastodonClient, range: Range): Pageable<Account>? {
        val paneInfo = f.paneInfo
        val pagerFragmentViewModel = f.pagerFragmentViewModel

        // Each branch passes a path label and a method label to withProfileRateLimit along with
        // the blocking execute() call, and every branch except suggestions uses the range to bound
        // the page.
        val result: Pageable<Account>? = when(paneInfo.type) {
            PaneType.MST_LIST_MEMBER -> {
                val targetList = paneInfo.param.listIdAsLong
                logger.dd("target list [$targetList]")
                pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit("/m/listMember", "getListAccounts") {
                    client.getLists().getListAccounts(targetList, range).execute()
                }
            }
            PaneType.MST_FOLLOW -> {
                val targetUser = paneInfo.param.userId
                logger.dd("target user [$targetUser]")
                pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit("/m/following", "getFollowing") {
                    client.getAccounts().getFollowing(targetUser, range).execute()
                }
            }
            PaneType.MST_FOLLOWER -> {
                val targetUser = paneInfo.param.userId
                logger.dd("target user [$targetUser]")
                pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit("/m/followers", "getFollowers") {
                    client.getAccounts().getFollowers(targetUser, range).execute()
                }
            }
            PaneType.MST_BLOCKS -> {
                pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit("/m/blocks", "getBlocks") {
                    client.getBlocks().getBlocks(range).execute()
                }
            }
            PaneType.MST_FOLLOW_REQUESTS -> {
                pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit("/m/followRequests", "getFollowRequests") {
                    client.getFollowRequests().getFollowRequests(range).execute()
                }
            }
            PaneType.MST_SUGGESTED_USERS -> {
                pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit("/m/suggested_users", "getSuggestions") {
                    val suggestions = client.getAccounts().getSuggestions().execute()
                    // Suggestions take no range, so each suggestion is mapped to its account and
                    // the list is wrapped in a Pageable with null as its second argument.
                    Pageable<Account>(suggestions.map { it.getAccount() }, null)
                }
            }
            else -> null
        }

        return when {
            result == null -> {
                logger.ii("result is null")
                null
            }
            // This check runs after the request returns, so a response that belongs to a cancelled
            // or replaced job is discarded before it reaches the list.
            f.pagerFragmentViewModel.isCurrentJobRunning() -> {
                result
            }
            else -> {
                logger.ii("task canceled")
                null
            }
        }
    }

    suspend fun startAsync(
        range: Range
    ) {
        val result = FragmentCoroutineRunner.runWithMastodonInstance<Pageable<Account>?>(f, null) { mastodonClient ->
            fetchUsers(mastodonClient, range)
        }

        // When the fragment has no context, this returns without touching the UI or updating the
        // load time.
        val context = f.safeGetContext() ?: return

        // Only a non-null page counts as a successful load, so a failed or cancelled fetch leaves
        // the last loaded time unchanged.
        if (result != null) {
            // 最後の取得時刻を更新する
            f.pagerFragmentViewModel.setLastLoadedTime()
        }
        if (f.fennoRiaActivity?.mIsForeground == true) {
            when {
                result == null -> {
                    logger.ee("result is null")
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
                }
            }
            // ListViewに反映
            f.swipeRefreshLayoutRefreshing = false
            // A null result is also passed here, right after the error message, together with the
            // same range.
            f.reflectNewUserDataToList(result, range)

            // 未読カウントの更新を通知する
            f.mainActivityViewModel.unreadCountUpdated.call()
        } else {
            // フォアグラウンドでない場合はUIを触らずに処理を終了する
            logger.ww("バックグラウンドなので終了する")
            return
        }
    }
}
