/*
 * Fetches one page of an account's bookmarked tweets and returns them as a MergeResult. The lambda
 * passed to TokenPagingTweetsRepositoryDelegate reads bookmark IDs through the OAuth2 instance's
 * v2 API, wrapped in a profile rate-limit call. It then resolves those IDs to full Status objects
 * with the twitter1 instance that the delegate supplies. It returns them paired with the next
 * pagination token, and the delegate's result is returned unchanged.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.core.LastTwitterRequestDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_repository.merger.MergeResult
import df.CoroutineScope
import fe.Pair
import jp.quasatro.util.MyLogger
import twitter4j.PaginationToken
import twitter4j.Status
import twitter4j.getV2
import java.util.LinkedList

class BookmarkTweetsRepository(
    private val logger: MyLogger,
    private val lastTwitterRequestDelegate: LastTwitterRequestDelegate,
    private val coroutineScope: CoroutineScope,
) {
    suspend fun fetchAsync(
        pane: PaneInfo,
        maxResults: Int,
        paginationToken: PaginationToken?,
        tabAccountId: AccountId,
        statusList: LinkedList<ListData>?,
    ): MergeResult<Status> {
        // A new delegate is built on each call, and maxResults is not passed to it; maxResults
        // only limits the bookmarks request inside the lambda.
        return TokenPagingTweetsRepositoryDelegate(logger).fetchAsync(
            pane,
            paginationToken,
            tabAccountId,
            statusList,
            coroutineScope
        ) { twitter1 ->
            // ブックマークの取得には OAuth2 のインスタンスを使う
            val twitter2 = Twitter4JUtil.getTwitterOAuth2InstanceWithTokenRefreshIfExpired(tabAccountId)
            logger.dd(" bookmarks fetch start")
            val bookmarks = lastTwitterRequestDelegate.withProfileRateLimit("/twitter/Bookmarks", "getBookmarks") {
                twitter2.v2.getBookmarks(tabAccountId.valueAsLong, maxResults = maxResults, paginationToken = paginationToken)
            }
            logger.dd(" bookmarks fetch done")

            // The IDs keep the order of the bookmarks response; an empty page yields an empty
            // array for the lookup.
            val ids = bookmarks.tweets.map { it.id }.toLongArray()
            val statusListForResult = TwitterRepository.lookupByTweetIds(ids, twitter1, logger, lastTwitterRequestDelegate)

            // The token is null whenever the response has no meta, so the caller gets no next page
            // in that case.
            Pair(statusListForResult, bookmarks.meta?.nextToken)
        }
    }
}
