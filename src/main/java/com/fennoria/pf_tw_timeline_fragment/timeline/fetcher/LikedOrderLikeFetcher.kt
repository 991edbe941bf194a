/*
 * Fetches liked tweets for a TW_LIKE pane using token pagination, where nextToken picks the page
 * and maxResults sets its size. SimpleFetcherDelegate stores the result as TOKEN_PAGER list data
 * and loads it through LikedOrderLikeTweetsRepository. The new tweets it reports are announced
 * through the pager view model. Unlike LikeFetcher, this class starts no deletable-tab records
 * check after the fetch.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_timeline_fragment_impl.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_repository.repository.LikedOrderLikeTweetsRepository
import twitter4j.PaginationToken

internal class LikedOrderLikeFetcher(private val f: TwTimelineFragment) {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = f.logger
    private val mPaneInfo = f.paneInfo
    suspend fun fetchAsync(nextToken: PaginationToken, maxResults: Int, fetch: ScrollPosAfterFetch) {
        // This is thrown before runCatching, so a mismatched pane type propagates to the caller
        // instead of showing a toast or dialog.
        if (f.paneType != PaneType.TW_LIKE) throw IllegalStateException("illegal pane type: ${f.paneType}")
        runCatching {
            // The account id is read from f.tabAccountId here, not from the pager view model as in
            // LikeFetcher.
            val pair = SimpleFetcherDelegate(f).fetchAsync(fetch, ListData.Type.TOKEN_PAGER) { resultSavedListData ->
                LikedOrderLikeTweetsRepository(logger, pagerFragmentViewModel.lastTwitterRequestDelegate, pagerFragmentViewModel.viewModelScope)
                    .fetchAsync(mPaneInfo, maxResults, nextToken, f.tabAccountId, resultSavedListData)
            }
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(pair.newTweets)
            // ホーム取得時のみ他のチェックも行う
            if (f.mainActivityViewModel.isHome) {
                f.twitterFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(f.mainActivityViewModel, f.requireContext())
                f.twitterFragmentViewModel.startNewDMTopDataLoaderIfTimeHasElapsed(f.mainActivityViewModel, f.requireContext())
            }
        }.onFailure {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, it)
        }
    }
}
