/*
 * Fetches the home timeline for a Twitter tab one ModernPager page at a time and then starts
 * follow-up work. fetchAsync checks the pane type, then lets SimpleFetcherDelegate drive the fetch
 * with the TW_MODERN_PAGER list-data type. Inside its callback it builds a new
 * HomeTimeline2Repository from the view model's logger, request delegate and scope, and passes it
 * the pane info, pager, tab account id and list data.
 */
package com.fennoria.pf_tw.timeline.fetcher

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ModernPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosType
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_legacy_timeline.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.timeline_repository.repository_tw.HomeTimeline2Repository
import twitter4j.Status

class HomeTimeline2Fetcher(private val f: TwTimelineFragment) {
    /**
     * Pane type and pane info are read from the view model once, when the fetcher is constructed.
     */
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel
    private val paneType: PaneType = pagerFragmentViewModel.paneType
    private val mPaneInfo: PaneInfo = pagerFragmentViewModel.paneInfo

    suspend fun fetchAsync(pager: ModernPager, type: ScrollPosType) {
        // This check sits outside the try, so a wrong pane type reaches the caller instead of
        // handleException.
        if (paneType != PaneType.TW_HOME_TIMELINE) {
            throw IllegalStateException("illegal pane type: $paneType")
        }
        try {
            SimpleFetcherDelegate<Status>(f).fetchAsync(type, ListData.Type.TW_MODERN_PAGER) { listData ->
                HomeTimeline2Repository(
                    pagerFragmentViewModel.logger,
                    pagerFragmentViewModel.lastTwitterRequestDelegate,
                    pagerFragmentViewModel.viewModelScope
                ).fetchAsync(mPaneInfo, pager, pagerFragmentViewModel.tabAccountIdWIN.accountId, listData)
            }
            if (f.mainActivityViewModel.isHome) {
                f.twitterFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(
                    f.mainActivityViewModel,
                    f.requireContext()
                )
            }
            // Reached only if the fetch and the reply-loader step did not throw.
            f.viewModel.startDeletableTabRecordsChecker()
        } catch (e: Throwable) {
            f.pagerFragmentViewModel.handleException(e)
        }
    }
}
