/*
 * Fetches a page of bookmarked tweets for an account and passes them to
 * OrderedTwitterDataRepositoryDelegate, which merges them into listData and returns the
 * MergeResult. The fetch lambda logs an analytics event and gets an OAuth2 instance, refreshing
 * its token if expired. It then requests a page of bookmark IDs under the rate-limit wrapper and
 * looks up the full statuses by those IDs. It returns the statuses together with the next
 * pagination token.
 */
package com.fennoria.timeline_fragment_impl.timeline.repository

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.merger.MergeResult
import jp.quasatro.util.MyLogger
import twitter4j.getBookmarks
import java.util.LinkedList

class BookmarkTwitterDataRepository(
    private val logger: MyLogger,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    ) {

    suspend fun fetchAsync(
        info: PaneInfo,
        maxResults: Int,
        paginationToken: String?,
        accountId: AccountId,
        listData: LinkedList<ListData>
    ): MergeResult {
        // A new delegate is made on each call. The lambda receives twitter from it, and this
        // instance is used only for the ID lookup below.
        return OrderedTwitterDataRepositoryDelegate(logger).fetchAsync(info, paginationToken, accountId, listData) { twitter ->
            // Status一覧、次ページ用トークンを返す

            pagerFragmentViewModel.firebaseAnalyticsSelectItem("/twitter/Bookmarks")

            // 必要に応じてトークンをリフレッシュした twitter インスタンスを取得
            val twitter2 = CoroutineUtil.getTwitterOAuth2InstanceWithTokenRefreshIfExpired(accountId)

            // fetch
            logger.dd(" bookmarks fetch start")
            val tweetsResponse = pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("getBookmarks") {
                // Bookmarks are fetched with the refreshed OAuth2 instance, not with the twitter
                // passed in.
                twitter2.getBookmarks(accountId.value, maxResults = maxResults, paginationToken = paginationToken)
            }
            logger.dd(" bookmarks fetch done")

            // IDリストを作って lookup
            val tweets = tweetsResponse.tweets
            // The IDs keep the order of the bookmarks response.
            val tweetIds = tweets.map { it.id }.toLongArray()
            val result = TwitterRepository.lookupByTweetIds(tweetIds, twitter, logger, pagerFragmentViewModel.lastTwitterRequestDelegate)

            // ページネーショントークンを取得
            val nextToken = tweetsResponse.meta?.nextToken

            Pair(result, nextToken)
        }
    }

}
