/*
 * Fetches liked tweets through the Twitter v2 API with token paging, delegating to
 * TokenPagingTweetsRepositoryDelegate. The delegate supplies a client to the callback. The
 * callback resolves the target user id, reads one page of liked tweet ids under the
 * "/twitter/OrderedLikes" rate-limit profile, and then looks up full Status objects for those ids.
 * The callback returns a pair of the statuses and the next pagination token, or null where there
 * is none.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.core.LastTwitterRequestDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.isEnableV2APIKey
import com.fennoria.timeline_repository.merger.MergeResult
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import twitter4j.PaginationToken
import twitter4j.Status
import twitter4j.v2
import java.util.LinkedList

class LikedOrderLikeTweetsRepository(
    private val logger: MyLogger,
    private val lastTwitterRequestDelegate: LastTwitterRequestDelegate,
    private val coroutineScope: CoroutineScope,
) {
    suspend fun fetchAsync(
        info: PaneInfo,
        maxResults: Int,
        token: PaginationToken?,
        id: AccountId,
        list: LinkedList<ListData>,
    ): MergeResult<Status> {
        // [TokenPaging]対応
        return TokenPagingTweetsRepositoryDelegate(logger).fetchAsync(info, token, id, list, coroutineScope) { twitter  ->
            if (!twitter.isEnableV2APIKey()) {
                // 返すデータはない
                logger.dd("v2 API が使えないキーなのでダミーデータを返す")
                // A key without v2 access yields an empty status list paired with a null token,
                // and no request is made.
                val statuses = arrayListOf<Status>()
                statuses to null
            } else {
                // 対象ユーザのIDを取得(screenName指定なら別途取得、自分なら直接指定)
                val screenName = info.param.screenName
                val userId = if (screenName != null) {
                    // 対象ユーザのIDを取得
                    logger.dd(" user fetch by screen name[${screenName}]")
                    // Resolving the screen name to a numeric id takes an extra v2 users request,
                    // which is wrapped in withProfile rather than the rate-limit variant.
                    val res = lastTwitterRequestDelegate.withProfile(null, "getUsersBy", false) {
                        twitter.v2.getUsersBy(arrayOf(screenName.rawValue), null, null, "")
                    }
                    logger.dd(" user fetch done")
                    // The label return@fetchAsync leaves the callback lambda early with an empty
                    // list and a null token when the lookup finds no user, so no likes request is
                    // made.
                    res.users.firstOrNull()?.id ?: return@fetchAsync arrayListOf<Status>() to null
                } else {
                    // With no screen name set, the pane's own account id is used as the user whose
                    // likes are read.
                    id.valueAsLong
                }

                logger.dd(" liked tweets fetch start")
                val response = lastTwitterRequestDelegate.withProfileRateLimit("/twitter/OrderedLikes", "getLikedTweets") {
                    twitter.v2.getLikedTweets(
                        userId,
                        maxResults = maxResults,
                        paginationToken = token,
                    )
                }
                logger.dd(" liked tweets fetch done")
                // Only ids are taken from the v2 response; for example, three liked tweets become
                // a three-element LongArray that is resolved into Status objects by
                // lookupByTweetIds.
                val tweets = response.tweets.map { it.id }.toLongArray()

                // Tweetsの情報からStatus一覧を取得
                val statuses = TwitterRepository.lookupByTweetIds(tweets, twitter, logger, lastTwitterRequestDelegate)

                // meta may be null, in which case the token returned alongside the statuses is
                // null as well.
                statuses to response.meta?.nextToken
            }
        }
    }
}
