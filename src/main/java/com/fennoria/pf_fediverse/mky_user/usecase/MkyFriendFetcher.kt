/*
 * Loads one page of Misskey users for the pane this fragment shows and hands them, with a paging
 * cursor, back to the fragment. The pane type in the view model's paneInfo picks the endpoint, and
 * every request goes through withProfileRateLimit under its own path and label. startAsync runs
 * fetchUsers inside runWithMisskeyInstance. It then records the load time, stops early when the
 * activity is not in the foreground, reports a null result as an error, and finally gives the
 * users and cursor to the fragment.
 */
package com.fennoria.pf_fediverse.mky_user.usecase

import com.fennoria.core_fediverse.util.setPager
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.mky_user.MkyUserTimelineFragment
import com.fennoria.pf_fediverse.runWithMisskeyInstance
import misskey4j.Misskey
import misskey4j.api.request.UsersListsShowRequest
import misskey4j.api.request.blocks.BlocksListRequest
import misskey4j.api.request.following.FollowingRequestsListRequest
import misskey4j.api.request.users.UsersFollowersRequest
import misskey4j.api.request.users.UsersFollowingsRequest
import misskey4j.api.request.users.UsersRecommendationRequest
import misskey4j.api.request.users.UsersShowMultipleRequest
import misskey4j.entity.User

/**
 * The view model and logger are read from the fragment when this object is built, so the
 * fragment's pagerFragmentViewModel must already be usable at that point.
 */
class MkyFriendFetcher(private val f: MkyUserTimelineFragment) {
    //
    // Viewモデル
    //
    private val pagerFragmentViewModel = f.pagerFragmentViewModel

    //
    // ログ
    //
    private val logger = pagerFragmentViewModel.logger

    /**
     * Returns null when the pane type matches no branch, when a branch leaves users null, or when
     * the current job has stopped. Otherwise it returns the users and a cursor, which is null for
     * list members, follow requests and suggested users.
     */
    private suspend fun fetchUsers(misskey: Misskey, pager: MkyPager): Pair<List<User>, String?>? {
        var users: List<User>? = null
        var currentFriendsCursor: String? = null
        when (pagerFragmentViewModel.paneInfo.type) {
            PaneType.MKY_FOLLOW -> {
                // フォロー一覧
                val userId = pagerFragmentViewModel.paneInfo.param.userId
                logger.dd { "target user [${userId}]" }
                // A null result from the rate-limited call becomes an empty list here rather than
                // a null result, so the caller shows an empty page instead of an error.
                val statuses = pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit(
                    "/mk/following",
                    "users.followings"
                ) {
                    misskey.users().followings(UsersFollowingsRequest.builder().let { builder ->
                        builder.setPager(pager)
                        builder.userId(userId).build()
                    }).get()
                }
                // The cursor is the id of the last relationship record, not of a user, so it is
                // read before the records are mapped down to their followees.
                currentFriendsCursor = statuses?.lastOrNull()?.id
                users = statuses?.map { it.followee } ?: emptyList()
            }
            PaneType.MKY_FOLLOWER -> {
                // フォローされ（＝フォロワー）一覧
                val userId = pagerFragmentViewModel.paneInfo.param.userId
                logger.dd { "target user [${userId}]" }
                val statuses = pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit(
                    "/mk/followers",
                    "users.followers"
                ) {
                    misskey.users().followers(UsersFollowersRequest.builder().let { builder ->
                        builder.setPager(pager)
                        builder.userId(userId).build()
                    }).get()
                }
                currentFriendsCursor = statuses?.lastOrNull()?.id
                users = statuses?.map { it.follower } ?: emptyList()
            }
            PaneType.MKY_LIST_MEMBER -> {
                // リスト
                val listId = pagerFragmentViewModel.paneInfo.param.listIdAsString
                logger.dd { "target list [$listId]" }
                val response = pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit(
                    "/mk/listMember",
                    "getListAccounts"
                ) {
                    // The list is read first only for its member ids, which the next request uses
                    // to fetch the full user objects.
                    misskey.lists().show(UsersListsShowRequest.builder().let { builder ->
                        builder.listId(listId).build()
                    }).get()
                }
                val usersResult = pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit(
                    "/mk/users",
                    "users"
                ) {
                    misskey.users().show(UsersShowMultipleRequest.builder().let { builder ->
                        builder.userIds(response.userIds).build()
                    }).get()
                }
                // The list itself is fetched without the pager, so all of its members come back at
                // once and no next page is offered.
                currentFriendsCursor = null
                // Unlike the paged branches, a null usersResult leaves users null, so the whole
                // fetch returns null.
                users = usersResult?.toList()
            }
            PaneType.MKY_BLOCKS -> {
                // ブロック一覧
                val statuses = pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit(
                    "/m/blocks",
                    "getBlocks"
                ) {
                    misskey.blocks().list(BlocksListRequest.builder().let { builder ->
                        builder.setPager(pager)
                        builder.build()
                    }).get()
                }
                currentFriendsCursor = statuses?.lastOrNull()?.id
                users = statuses?.map { it.blockee } ?: emptyList()
            }
            PaneType.MKY_FOLLOW_REQUESTS -> {
                // フォローリクエスト一覧
                val response = pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit(
                    "/mk/followRequests",
                    "users.getFollowRequests"
                ) {
                    // Each follow request is reduced to the requesting user inside the
                    // rate-limited block, and no cursor is kept, so this pane gets no next-page id
                    // from this fetch.
                    val api = misskey.following()
                    api.requestsList(FollowingRequestsListRequest.builder().let { builder ->
                        builder.setPager(pager)
                        builder.build()
                    }).get().map { it.follower }.toList()
                }
                users = response
            }
            PaneType.MKY_SUGGESTED_USERS -> {
                // おすすめユーザー
                val statuses = pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit(
                    "/mk/suggested_users",
                    "users.followers"
                ) {
                    // Only the pager's limit is applied, so suggestions are fetched without any
                    // paging position.
                    misskey.users().recommendation(UsersRecommendationRequest.builder().let { builder ->
                        builder.limit(pager.limit)
                        builder.build()
                    }).get()
                }
                users = statuses.toList()
            }
            else -> {
                // 対象外のペインは結果なし
            }
        }

        if (users == null) {
            logger.ii("result is null")
            return null
        }

        // タスクチェック
        if (!pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.ii("task canceled")
            return null
        }

        return users to currentFriendsCursor
    }

    suspend fun startAsync(pager: MkyPager) {
        val coroutineRunner = FragmentCoroutineRunner(pagerFragmentViewModel)
        val pair = coroutineRunner.runWithMisskeyInstance(null) { misskey ->
            fetchUsers(misskey, pager)
        }
        // The load time is recorded on success even if the activity turns out to be in the
        // background just below.
        if (pair != null) {
            pagerFragmentViewModel.setLastLoadedTime()
        }

        val activity = f.fennoRiaActivity
        // Returning here skips stopping the refresh indicator and updating the list, because the
        // fragment is not shown.
        if (activity == null || !activity.mIsForeground) {
            // バックグラウンドなので終了する
            logger.ww("バックグラウンドなので終了する")
            return
        }

        // エラーチェック
        if (pair == null) {
            // After reporting the error, execution still falls through, so the spinner is stopped
            // and the list gets a null user list.
            pagerFragmentViewModel.handleException(null)
        }

        f.setSwipeRefreshLayoutRefreshing(false)

        // On failure both the users and the cursor passed here are null.
        f.reflectNewUserDataToList(pair?.first, pager, pair?.second)
        // Fires after every foreground fetch, whether it succeeded or failed.
        f.mainActivityViewModel.unreadCountUpdated.call()
    }
}
