/*
 * Fetches one page of the home timeline using a Paging cursor. fetchAsync checks the pane type,
 * then has SimpleFetcherDelegate run a lambda that loads into the delegate's data through a new
 * repository. After the load it sends the new tweet IDs, may start the reply and DM loaders, and
 * starts the deletable-record checker.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_repository.repository.HomeTimeline1Repository
import twitter4j.Paging

class HomeTimeline1Fetcher(private val f: TwTimelineFragment) {
    /**
     * Pane type and pane info are read once, when the fetcher is built, so later changes to the
     * view model are not seen here.
     */
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel
    private val paneType: PaneType = pagerFragmentViewModel.paneType
    private val mPaneInfo: PaneInfo = pagerFragmentViewModel.paneInfo
    suspend fun fetchAsync(paging: Paging, fetch: ScrollPosAfterFetch) {
        
        // This check is outside the try block, so a wrong pane type reaches the caller as an
        // exception rather than as an error toast or dialog.
        if (paneType != PaneType.TW_HOME_TIMELINE) throw java.lang.IllegalStateException("illegal pane type: $paneType")
        
        try {
            val resultWrapper = SimpleFetcherDelegate(f).fetchAsync(fetch, ListData.Type.PAGER) { data ->
                val repoIml = HomeTimeline1Repository(pagerFragmentViewModel.logger, pagerFragmentViewModel.lastTwitterRequestDelegate, pagerFragmentViewModel.viewModelScope)
                repoIml.fetchAsync(mPaneInfo, paging, pagerFragmentViewModel.tabAccountIdWIN.accountId, data)
            }
            
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(resultWrapper.newTweets)
            
            if (f.mainActivityViewModel.isHome()) { // HOME 画面の場合のみリプライ・DMを取得
                f.twitterFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(f.mainActivityViewModel, f.requireContext())
                f.twitterFragmentViewModel.startNewDMTopDataLoaderIfTimeHasElapsed(f.mainActivityViewModel, f.requireContext())
            }
            f.viewModel.startDeletableTabRecordsChecker()
        } catch (e: Throwable) {
            // Any failure in the load or the follow-up calls ends up here, and the steps after the
            // failing one are skipped.
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, e)
        }
    }

}
