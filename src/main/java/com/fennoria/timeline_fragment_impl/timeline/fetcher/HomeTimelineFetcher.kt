/*
 * Loads the home timeline for a timeline pane and merges it into the stored list. It hands
 * SimpleFetcherDelegate a loader that builds a HomeTimelineRepository from the pager view model
 * and fetches with the given paging and tab account. After a successful fetch it may start reply
 * and DM loads, then starts the old tab record deletion check. Failures inside that sequence
 * become an error toast.
 */
package com.fennoria.timeline_fragment_impl.timeline.fetcher

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterAcquiredTweet
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.repository.HomeTimelineRepository
import twitter4j.Paging

class HomeTimelineFetcher(
        private val fragment: TimelineFragment) {
    /**
     * Pane type and pane info are captured once, when the fetcher is built.
     */
    private val pagerFragmentViewModel = fragment.pagerFragmentViewModel

    private val paneType: PaneType = pagerFragmentViewModel.paneType
    private val mPaneInfo: PaneInfo = pagerFragmentViewModel.paneInfo

    suspend fun fetchAsync(paging: Paging, scrollPosAfterAcquiredTweet: ScrollPosAfterAcquiredTweet) {
        // The pane check sits outside the try, so a wrong pane type reaches the caller as an
        // exception rather than a toast.
        @Suppress("KotlinConstantConditions")
        if (paneType != PaneType.TIMELINE) {
            // ホーム以外のTLからの呼び出しはNG
            throw IllegalStateException("illegal pane type: $paneType")
        }

        try {
            SimpleFetcherDelegate(fragment).fetchAsync(
                scrollPosAfterAcquiredTweet,
                ListData.Type.PAGER,
            ) { storedList ->
                HomeTimelineRepository(
                    pagerFragmentViewModel.logger,
                    pagerFragmentViewModel
                ).fetchAsync(
                    pagerFragmentViewModel.paneInfo,
                    paging,
                    pagerFragmentViewModel.tabAccountId,
                    storedList
                )
            }

            // These follow-up loads run only when the main activity reports the home screen.
            if (fragment.mainActivityViewModel.isHome()) {
                fragment.startNewReplyTopDataLoadUseCaseIfTimeHasElapsed()
                fragment.startNewDMTopDataLoadUseCaseIfTimeHasElapsed()
            }

            // 古いタブレコードの自動削除チェックを開始する
            fragment.startAutoCheckToDeleteOldTabRecords(mPaneInfo.tabKey)
        } catch (e: Throwable) {
            // Any error from the fetch or the follow-up steps is shown and swallowed, never
            // rethrown.
            CoroutineUtil.showCommonTwitterErrorMessageToast(fragment.activity, e)
        }
    }

}
