/*
 * Fetches one page of liked tweets for a TW_LIKE pane using page-based paging, then starts
 * follow-up work. SimpleFetcherDelegate drives the fetch and stores the result as PAGER list data.
 * The stored list is passed to a callback that loads the page through LikeTweetsRepository, and
 * the new tweets it reports are announced through the pager view model. A failure in the fetch or
 * the follow-ups is shown as a toast or dialog rather than propagating.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_timeline_fragment_impl.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_repository.repository.LikeTweetsRepository
import twitter4j.Paging

internal class LikeFetcher(private val f: TwTimelineFragment) {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = f.logger
    private val mPaneInfo = f.paneInfo
    suspend fun fetchAsync(paging: Paging, fetch: ScrollPosAfterFetch) {
        // This check sits outside runCatching, so a wrong pane type reaches the caller as an
        // exception instead of the common error message.
        if (f.paneType != PaneType.TW_LIKE) throw IllegalStateException("illegal pane type: ${f.paneType}")
        runCatching {
            val pair = SimpleFetcherDelegate(f).fetchAsync(fetch, ListData.Type.PAGER) { resultSavedListData ->
                LikeTweetsRepository(logger, pagerFragmentViewModel.lastTwitterRequestDelegate, pagerFragmentViewModel.viewModelScope)
                    .fetchAsync(mPaneInfo, paging, pagerFragmentViewModel.tabAccountIdWIN.accountId, resultSavedListData)
            }
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(pair.newTweets)
            // ホーム取得時のみ他のチェックも行う
            if (f.mainActivityViewModel.isHome) {
                f.twitterFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(f.mainActivityViewModel, f.requireContext())
                f.twitterFragmentViewModel.startNewDMTopDataLoaderIfTimeHasElapsed(f.mainActivityViewModel, f.requireContext())
            }
            // This runs only after a successful fetch, because any earlier throw jumps straight to
            // onFailure.
            f.viewModel.startDeletableTabRecordsChecker()
        }.onFailure {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, it)
        }
    }
}
