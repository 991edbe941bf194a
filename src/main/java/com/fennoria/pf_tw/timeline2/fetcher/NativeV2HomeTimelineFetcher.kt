/*
 * Runs one fetch of the TW2 home timeline pane. SimpleFetcherDelegate drives the fetch for the
 * given scroll type, and the lambda builds a NativeV2HomeTimelineRepository to fill the list data
 * the delegate passes in. After a successful fetch the deletable tab records checker is started,
 * and errors from the fetch or the checker go to the pane view model.
 */
package com.fennoria.pf_tw.timeline2.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ModernPager
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosType
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl
import com.fennoria.pf_legacy_timeline.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.timeline_repository.repository_tw.NativeV2HomeTimelineRepository

class NativeV2HomeTimelineFetcher(
    private val f: PagerFragmentImpl,
    private val viewModel: LegacyTimelineFragmentViewModelImpl
) {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    /**
     * Read once at construction, so the pane type check below always sees this snapshot.
     */
    private val paneType = pagerFragmentViewModel.paneType
    private val mPaneInfo = pagerFragmentViewModel.paneInfo

    suspend fun fetchAsync(pager: ModernPager, type: ScrollPosType) {
        // Sits outside the try, so a wrong pane type throws to the caller instead of reaching
        // handleException.
        if (paneType != PaneType.TW2_HOME_TIMELINE) {
            error("illegal pane type: $paneType")
        }
        try {
            SimpleFetcherDelegate(f, viewModel).fetchAsync(
                type,
                ListData.Type.TW_MODERN_PAGER) { listData ->
                val repo = NativeV2HomeTimelineRepository(
                    pagerFragmentViewModel.logger,
                    pagerFragmentViewModel.lastTwitterRequestDelegate,
                    pagerFragmentViewModel.viewModelScope,
                )
                repo.fetchAsync(
                    mPaneInfo,
                    pager,
                    pagerFragmentViewModel.tabAccountIdWIN.accountId,
                    listData
                )
            }
            viewModel.startDeletableTabRecordsChecker()
        } catch (e: Throwable) {
            f.pagerFragmentViewModel.handleException(e)
        }
    }
}
