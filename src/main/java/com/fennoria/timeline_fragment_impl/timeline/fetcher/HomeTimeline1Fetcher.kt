/*
 * Runs the same fetch flow as the classic fetcher, but only for HOME_TIMELINE panes and through a
 * HomeTimeline1Repository. The home check reads f.mainActivityViewModel, so it does not need the
 * activity instance. It publishes the new tweet ids, starts the reply and DM loaders on the home
 * screen, and then starts the deletable-records checker.
 */
package com.fennoria.timeline_fragment_impl.timeline.fetcher

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_repository.repository.HomeTimeline1Repository

import twitter4j.Paging

class HomeTimeline1Fetcher(private val f: TimelineFragment) {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val paneType = pagerFragmentViewModel.paneType
    private val mPaneInfo = pagerFragmentViewModel.paneInfo

    suspend fun fetchAsync(paging: Paging, fetch: ScrollPosAfterFetch) {
        // This check sits outside the try, so the exception reaches the caller instead of becoming
        // a toast.
        if (paneType != PaneType.HOME_TIMELINE) {
            throw IllegalStateException("illegal pane type: $paneType")
        }

        try {
            // A new repository is built for each fetch and receives the delegate's lambda
            // argument.
            val fetchedData = SimpleFetcherDelegate(f).fetchAsync(fetch, ListData.Type.PAGER) {
                val repository = HomeTimeline1Repository(pagerFragmentViewModel.logger, pagerFragmentViewModel.lastTwitterRequestDelegate, pagerFragmentViewModel.viewModelScope)
                repository.fetchAsync(mPaneInfo, paging, pagerFragmentViewModel.tabAccountId, it)
            }

            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(fetchedData.newTweets)

            if (f.mainActivityViewModel.isHome()) {
                // 副作用による自動取得（ホーム画面で取得を開始した場合のみ実行）
                pagerFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(f.mainActivityViewModel, f.requireContext())
                pagerFragmentViewModel.startNewDMTopDataLoaderIfTimeHasElapsed(f.mainActivityViewModel, f.requireContext())
            }
            // Skipped when the fetch or a loader start throws.
            f.startDeletableTabRecordsChecker(mPaneInfo.tabKey)
        } catch (e: Throwable) {
            CoroutineUtil.showCommonTwitterErrorMessageToast(f.activity, e)
        }
    }
}
