/*
 * Loads a pane's liked tweets with token paging. fetchAsync passes a lambda to
 * TokenPagingTweetsRepositoryDelegate that returns a pair of statuses and the next pagination
 * token. The lambda resolves the target user ID, fetches liked tweets through the v2 API, then
 * turns their IDs into full statuses with TwitterRepository.lookupByTweetIds. Each Twitter call
 * inside the lambda goes through lastTwitterRequestDelegate. maxResults is not passed to the
 * delegate; only getLikedTweets receives it.
 */
package com.fennoria.timeline_fragment_impl.timeline.repository

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.merger.MergeResult

import java.util.LinkedList

import jp.quasatro.util.MyLogger

import twitter4j.PaginationToken
import twitter4j.v2

class LikedOrderLikeTweetsRepository(
    private val logger: MyLogger,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl
) {
    suspend fun fetchAsync(
        info: PaneInfo,
        maxResults: Int,
        paginationToken: PaginationToken?,
        id: AccountId,
        statusList: LinkedList<ListData>
    ): MergeResult {
        return TokenPagingTweetsRepositoryDelegate(logger, pagerFragmentViewModel).fetchAsync(
            info,
            paginationToken,
            id,
            statusList,
            pagerFragmentViewModel.viewModelScope
        ) { twitter ->
            pagerFragmentViewModel.firebaseAnalyticsSelectItem("/twitter/OrderedLikes")

            // Without a screen name the pane's own account ID is used, so no user lookup call is
            // made.
            val fetchUserId: Long
            val screenName = info.param.screenName
            if (screenName == null) {
                fetchUserId = id.value
            } else {
                logger.dd(" user fetch by screen name[$screenName]")
                val getUsersResponse = pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("getUsersBy", false) {
                    twitter.v2.getUsersBy(arrayOf(screenName), null, null, "")
                }
                logger.dd(" user fetch done")
                // If the screen name matches no user, the lambda returns an empty list with a null
                // token, and the liked-tweets call is skipped.
                fetchUserId = getUsersResponse.users.firstOrNull()?.id ?: return@fetchAsync Pair(emptyList(), null)
            }

            logger.dd(" liked tweets fetch start")
            val likedTweetsResponse = pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("getLikedTweets") {
                twitter.v2.getLikedTweets(
                    fetchUserId,
                    maxResults = maxResults,
                    paginationToken = paginationToken
                )
            }
            logger.dd(" liked tweets fetch done")

            // Only the liked tweets' IDs are kept; the lookup below fetches them again as Status
            // objects for the delegate.
            val tweetIds = likedTweetsResponse.tweets.map { it.id }
            val lookupStatusList = TwitterRepository.lookupByTweetIds(
                tweetIds.toLongArray(),
                twitter,
                logger,
                pagerFragmentViewModel.lastTwitterRequestDelegate,
            )

            // The next token comes from the response metadata; when meta or its nextToken is null,
            // the pair carries null.
            Pair(lookupStatusList, likedTweetsResponse.meta?.nextToken)
        }
    }
}
