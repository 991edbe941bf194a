/*
 * Fetches the home timeline for a Twitter tab through GraphQLTwitterRepository, paged by a
 * twitter4j Paging that may be null, then starts follow-up work. The steps match the ModernPager
 * home fetcher. SimpleFetcherDelegate runs with the TW_PAGER list-data type and receives a
 * callback that builds a fresh repository and hands it the pane info, paging and tab account id.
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
import com.fennoria.timeline_repository.repository_tw.GraphQLTwitterRepository

import twitter4j.Status
import twitter4j.Paging

class HomeTimelineGraphQLFetcher(private val f: TwTimelineFragment) {
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel
    private val paneType: PaneType = pagerFragmentViewModel.paneType
    private val mPaneInfo: PaneInfo = pagerFragmentViewModel.paneInfo

    /**
     * paging is forwarded to the repository unchanged, null included.
     */
    suspend fun fetchAsync(paging: Paging?, type: ScrollPosType) {
        if (paneType != PaneType.TW_HOME_TIMELINE) {
            throw IllegalStateException("illegal pane type: $paneType")
        }
        try {
            SimpleFetcherDelegate<Status>(f).fetchAsync(type, ListData.Type.TW_PAGER) { listData ->
                GraphQLTwitterRepository(
                    pagerFragmentViewModel.logger,
                    pagerFragmentViewModel.lastTwitterRequestDelegate,
                    pagerFragmentViewModel.viewModelScope
                ).fetchAsync(mPaneInfo, paging, pagerFragmentViewModel.tabAccountIdWIN.accountId, listData)
            }
            // The reply loader is started only while the main activity view model reports isHome;
            // otherwise only the records checker runs after the fetch.
            if (f.mainActivityViewModel.isHome) {
                f.twitterFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(
                    f.mainActivityViewModel,
                    f.requireContext()
                )
            }
            f.viewModel.startDeletableTabRecordsChecker()
        } catch (e: Throwable) {
            f.pagerFragmentViewModel.handleException(e)
        }
    }
}
