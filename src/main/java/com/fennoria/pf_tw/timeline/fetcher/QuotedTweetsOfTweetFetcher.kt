/*
 * Fetches a token-paged list of statuses through QuotedTweetsOfTweetRepository, for panes of type
 * TW_QUOTED_TWEETS_OF_TWEET only. fetchAsync rejects other pane types. It then runs
 * SimpleFetcherDelegate with the TW_TOKEN_PAGER list-data type, and the delegate's callback builds
 * a new repository that requests items after nextToken for the tab's account. Follow-up work and
 * error handling match the home timeline fetchers.
 */
package com.fennoria.pf_tw.timeline.fetcher

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosType
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_legacy_timeline.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.timeline_repository.repository_tw.QuotedTweetsOfTweetRepository

import twitter4j.Status
import twitter4j.PaginationToken

class QuotedTweetsOfTweetFetcher(private val f: TwTimelineFragment) {
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel
    private val paneType: PaneType = pagerFragmentViewModel.paneType
    private val mPaneInfo: PaneInfo = pagerFragmentViewModel.paneInfo

    /**
     * maxResults is clamped to 10..100 before the request, so 5 becomes 10, 250 becomes 100 and 40
     * passes through. nextToken may be null.
     */
    suspend fun fetchAsync(nextToken: PaginationToken?, maxResults: Int, type: ScrollPosType) {
        // The pane check is outside the try, so its IllegalStateException propagates to the
        // caller.
        if (paneType != PaneType.TW_QUOTED_TWEETS_OF_TWEET) {
            throw IllegalStateException("illegal pane type: $paneType")
        }
        try {
            SimpleFetcherDelegate<Status>(f).fetchAsync(type, ListData.Type.TW_TOKEN_PAGER) { listData ->
                QuotedTweetsOfTweetRepository(
                    pagerFragmentViewModel.logger,
                    pagerFragmentViewModel.lastTwitterRequestDelegate,
                    pagerFragmentViewModel.viewModelScope
                ).fetchAsync(
                    pagerFragmentViewModel.paneInfo,
                    maxResults.coerceIn(10, 100),
                    nextToken,
                    pagerFragmentViewModel.tabAccountIdWIN.accountId,
                    listData
                )
            }
            if (f.mainActivityViewModel.isHome) {
                f.twitterFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(
                    f.mainActivityViewModel,
                    f.requireContext()
                )
            }
            f.viewModel.startDeletableTabRecordsChecker()
        } catch (e: Throwable) {
            // Errors from the fetch, the reply loader or the records checker are all handed to
            // handleException rather than rethrown.
            f.pagerFragmentViewModel.handleException(e)
        }
    }
}
