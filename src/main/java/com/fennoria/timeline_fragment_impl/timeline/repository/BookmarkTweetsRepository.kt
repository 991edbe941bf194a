/*
 * Fetches one page of the tab account's bookmarks and turns it into a MergeResult. The lambda
 * passed to TokenPagingTweetsRepositoryDelegate.fetchAsync does the network work: it calls the v2
 * bookmarks endpoint, resolves the returned ids into full statuses, and returns them together with
 * the next pagination token. The delegate then uses that pair, together with statusList, to
 * produce the result.
 */
package com.fennoria.timeline_fragment_impl.timeline.repository

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.merger.MergeResult

import java.util.LinkedList

import jp.quasatro.util.MyLogger

import twitter4j.PaginationToken
import twitter4j.TweetsResponse
import twitter4j.v2

class BookmarkTweetsRepository(
    private val logger: MyLogger,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        maxResults: Int,
        paginationToken: PaginationToken?,
        tabAccountId: AccountId,
        statusList: LinkedList<ListData>,
    ): MergeResult {
        return TokenPagingTweetsRepositoryDelegate(logger, pagerFragmentViewModel).fetchAsync(
            paneInfo, paginationToken, tabAccountId, statusList, pagerFragmentViewModel.viewModelScope
        ) {
            // The analytics event is recorded each time the lambda runs, before the request is
            // made, so a failed fetch is still counted.
            pagerFragmentViewModel.firebaseAnalyticsSelectItem("/twitter/Bookmarks")
            val twitter = Twitter4JUtil.getTwitterOAuth2InstanceWithTokenRefreshIfExpired(tabAccountId)
            logger.dd(" bookmarks fetch start")
            val tweetsResponse: TweetsResponse = pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                "getBookmarks"
            ) {
                twitter.v2.getBookmarks(
                    tabAccountId.value,
                    maxResults = maxResults,
                    paginationToken = paginationToken
                )
            }
            logger.dd(" bookmarks fetch done")

            // The bookmark API only returns tweet ids in a usable form, so look up the full statuses
            val ids = tweetsResponse.tweets.map { it.id }.toLongArray()
            // The lambda argument it comes from the delegate and is passed straight through to the
            // lookup, together with the same request delegate used for the rate-limited call.
            val twitter4JStatusList = TwitterRepository.lookupByTweetIds(ids, it, logger, pagerFragmentViewModel.lastTwitterRequestDelegate)
            // The token is null when the response carries no meta, and the delegate gets that null
            // as the next-page token.
            return@fetchAsync Pair(
                twitter4JStatusList,
                tweetsResponse.meta?.nextToken
            )
        }
    }
}
