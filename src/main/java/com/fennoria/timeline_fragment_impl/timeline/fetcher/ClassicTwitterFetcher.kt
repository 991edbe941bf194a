/*
 * Loads one page of tweets for the fragment's pane through SimpleFetcherDelegate, using a new
 * ClassicTwitterRepository, and then publishes the new tweet ids. After that it starts follow-up
 * work that depends on the pane type and on whether the activity's view model reports the home
 * screen. Any Throwable from the fetch or from the follow-up steps is shown as a common error
 * toast and is not rethrown.
 */
package com.fennoria.timeline_fragment_impl.timeline.fetcher

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.UsedPagerType
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_repository.repository.ClassicTwitterRepository

import org.koin.core.component.KoinComponent

import twitter4j.Paging

class ClassicTwitterFetcher(private val f: TimelineFragment) : KoinComponent {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = f.logger
    private val mPaneInfo = f.paneInfo

    suspend fun fetchAsync(paging: Paging, fetch: ScrollPosAfterFetch) {
        try {
            // SimpleFetcherDelegate supplies the lambda's argument, which is passed on as the
            // repository's last parameter; a new repository is built for each fetch.
            val fetchedData = SimpleFetcherDelegate(f).fetchAsync(fetch, ListData.Type.PAGER) {
                val repository = ClassicTwitterRepository(logger, pagerFragmentViewModel.lastTwitterRequestDelegate, pagerFragmentViewModel.viewModelScope)
                repository.fetchAsync(mPaneInfo, paging, pagerFragmentViewModel.tabAccountId, it)
            }

            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(fetchedData.newTweets)

            // アクティビティ取得
            val tpi = f.fennoRiaActivity ?: return
            // For REPLY panes, reply top data is set only after an initial-or-following fetch that
            // brought at least one tweet; a count of 0 skips it.
            if (mPaneInfo.type == PaneType.REPLY) {
                logger.dd("pager[" + fetchedData.usedPagerType + "], count[" + fetchedData.newTweetCount + "]")
                if (fetchedData.usedPagerType == UsedPagerType.InitialOrFollowing && fetchedData.newTweetCount >= 1) {
                    // 新着あり
                    tpi.viewModel.setReplyTopData(tpi)
                }
            } else {
                // Non-reply panes on the home screen start the reply loader instead.
                if (tpi.viewModel.isHome()) {
                    pagerFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(tpi.viewModel, tpi)
                }
            }
            // The DM loader is started for any pane type, but only when the activity is on the
            // home screen.
            if (tpi.viewModel.isHome()) {
                pagerFragmentViewModel.startNewDMTopDataLoaderIfTimeHasElapsed(f.mainActivityViewModel, f.requireContext())
            }
            // Reached only after a successful fetch with a non-null activity, because the early
            // return and the catch both skip it.
            f.startDeletableTabRecordsChecker(mPaneInfo.tabKey)
        } catch (e: Throwable) {
            CoroutineUtil.showCommonTwitterErrorMessageToast(f.activity, e)
        }
    }
}
