/*
 * Fetches one page of the home timeline using a ModernPager, with the list type set to
 * MODERN_PAGER. fetchAsync rejects any pane other than the home timeline, then lets
 * SimpleFetcherDelegate run a lambda that builds a HomeTimeline2Repository for each call and loads
 * into the delegate's data. Afterwards it sends the new tweet IDs, may start the reply and DM
 * loaders, and starts the deletable-record checker.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ModernPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_repository.repository.HomeTimeline2Repository

class HomeTimeline2Fetcher(private val f: TwTimelineFragment) {
    /**
     * Pane type and pane info are copied from the view model when the fetcher is built and are not
     * read again.
     */
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel
    private val paneType: PaneType = pagerFragmentViewModel.paneType
    private val mPaneInfo: PaneInfo = pagerFragmentViewModel.paneInfo
    suspend fun fetchAsync(pager: ModernPager, fetch: ScrollPosAfterFetch) {
        
        // The throw comes before the try, so the caller gets this exception directly and the
        // common error message is not shown.
        if (paneType != PaneType.TW_HOME_TIMELINE) throw java.lang.IllegalStateException("illegal pane type: $paneType")
        
        try {
            val resultWrapper = SimpleFetcherDelegate(f).fetchAsync(fetch, ListData.Type.MODERN_PAGER) { data ->
                val repoIml = HomeTimeline2Repository(pagerFragmentViewModel.logger, pagerFragmentViewModel.lastTwitterRequestDelegate, pagerFragmentViewModel.viewModelScope)
                repoIml.fetchAsync(mPaneInfo, pager, pagerFragmentViewModel.tabAccountIdWIN.accountId, data)
            }
            
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(resultWrapper.newTweets)
            
            if (f.mainActivityViewModel.isHome()) { // HOME 画面の場合のみリプライ・DMを取得
                f.twitterFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(f.mainActivityViewModel, f.requireContext())
                f.twitterFragmentViewModel.startNewDMTopDataLoaderIfTimeHasElapsed(f.mainActivityViewModel, f.requireContext())
            }
            f.viewModel.startDeletableTabRecordsChecker()
        } catch (e: Throwable) {
            // Errors from the load and from the follow-up steps are all shown here, so a failure
            // stops the steps after it.
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, e)
        }
    }

}
