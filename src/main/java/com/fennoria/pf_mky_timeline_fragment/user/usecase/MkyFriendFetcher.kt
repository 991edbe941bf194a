/*
 * Loads one page of Misskey users for a user-list pane and hands them to the fragment. startAsync
 * runs fetchUsers against a Misskey instance through FragmentCoroutineRunner. fetchUsers picks the
 * API by the pane type and wraps every call in the view model's withProfileRateLimit. It returns
 * the users with a paging cursor, or null for an unhandled pane, a null result or a job that has
 * stopped. startAsync records the load time on success and updates the list only while the
 * activity is in the foreground.
 */
package com.fennoria.pf_mky_timeline_fragment.user.usecase

import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.PaneType
import com.fennoria.pf_mky_timeline_fragment.user.MkyUserTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.shared_core.util.setPager
import jp.quasatro.util.MyLogger
import misskey4j.Misskey
import misskey4j.api.request.UsersListsShowRequest
import misskey4j.api.request.following.FollowingRequestsListRequest
import misskey4j.api.request.users.UsersFollowersRequest
import misskey4j.api.request.users.UsersFollowingsRequest
import misskey4j.api.request.users.UsersRecommendationRequest
import misskey4j.api.request.users.UsersShowMultipleRequest
import misskey4j.entity.User

class MkyFriendFetcher(private val f: MkyUserTimelineFragment) {

    private val logger: MyLogger = f.logger

    /**
     * Returns the users and a cursor for the next page; for follow and follower panes the cursor
     * is the id of the last relation record, not of a user.
     */
    private suspend fun fetchUsers(misskey: Misskey, pager: MkyPager): Pair<List<User>, String?>? {
        var cursor: String? = null
        val paneInfo = f.paneInfo
        val users = when (paneInfo.type) {
            PaneType.MKY_LIST_MEMBER -> {
                val listId = paneInfo.param.listIdAsString
                logger.dd("target list [$listId]")
                // The list call yields member ids only, so a second call resolves those ids into
                // full User objects.
                val listResponse = f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit("/mk/listMember", "getListAccounts") {
                    misskey.lists().show(
                        UsersListsShowRequest.builder()
                            .listId(listId)
                            .build()
                    ).get()
                }
                val res = f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit("/mk/users", "users") {
                    misskey.users().show(
                        UsersShowMultipleRequest.builder()
                            .userIds(listResponse.userIds)
                            .build()
                    ).get()
                }
                // All members come back at once, so the cursor stays null here, as for follow
                // requests and suggestions: those panes get no cursor.
                cursor = null
                res?.toList()
            }
            PaneType.MKY_FOLLOW -> {
                val userId = paneInfo.param.userId
                logger.dd("target user [$userId]")
                val res = f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit("/mk/following", "users.followings") {
                    misskey.users().followings(UsersFollowingsRequest.builder().apply {
                        setPager(this, pager)
                    }.userId(userId).build()).get()
                }
                // Paging uses relation ids: if three following records r1, r2, r3 come back, the
                // cursor is r3's id even though the list holds their followees.
                cursor = res?.lastOrNull()?.id
                // A null response becomes an empty list here, so it is not reported as a failure
                // by the null check below.
                res?.map { it.followee } ?: listOf()
            }
            PaneType.MKY_FOLLOWER -> {
                val userId = paneInfo.param.userId
                logger.dd("target user [$userId]")
                val res = f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit("/mk/followers", "users.followers") {
                    misskey.users().followers(UsersFollowersRequest.builder().apply {
                        setPager(this, pager)
                    }.userId(userId).build()).get()
                }
                cursor = res?.lastOrNull()?.id
                res?.map { it.follower } ?: listOf()
            }
            PaneType.MKY_FOLLOW_REQUESTS -> {
                // The mapped list of requesters is the block's value and becomes users directly.
                f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit("/mk/followRequests", "users.getFollowRequests") {
                    misskey.following().requestsList(FollowingRequestsListRequest.builder().apply {
                        setPager(this, pager)
                    }.build()).get().mapTo(ArrayList()) { it.follower }.toList()
                }
            }
            PaneType.MKY_SUGGESTED_USERS -> {
                // Only the pager's limit is applied, with no setPager call, so this pane always
                // asks for the first batch of suggestions.
                val res = f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit("/mk/suggested_users", "users.followers") {
                    misskey.users().recommendation(UsersRecommendationRequest.builder()
                        .limit(pager.limit)
                        .build()).get()
                }
                res.toList()
            }
            else -> {
                // Any other pane type yields null, which the caller shows as an error when in the
                // foreground.
                null
            }
        }
        if (users == null) {
            logger.ii("result is null")
            return null
        }
        // A result fetched after the job stopped is discarded as null, so the caller handles it
        // like a failed load.
        return if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            Pair(users, cursor)
        } else {
            logger.ii("task canceled")
            null
        }
    }

    suspend fun startAsync(pager: MkyPager) {
        val result = FragmentCoroutineRunner.runWithMisskeyInstance(f, null) {
            fetchUsers(it, pager)
        }
        // If the fragment has no context any more, nothing below runs, not even the load-time
        // update.
        val ctx = safeGetContext(f) ?: return

        if (result != null) {
            // 前回のロード日時を設定
            f.pagerFragmentViewModel.setLastLoadedTime()
        }
        // In the background the list is not touched and the refresh indicator is left as it is.
        if (f.fennoRiaActivity?.mIsForeground == true) {
            if (result == null) {
                logger.ee("result is null")
                CoroutineUtil.showCommonErrorMessageToastOrDialog(ctx, null)
            }
            f.setSwipeRefreshLayoutRefreshing(false)
            // On failure both the users and the cursor passed here are null.
            f.reflectNewUserDataToList(result?.first, pager, result?.second)
            // 未読件数更新
            f.mainActivityViewModel.unreadCountUpdated.call()
        } else {
            logger.ww("バックグラウンドなので終了する")
        }
    }
}
