/*
 * Loads a page of tweets that quote a given tweet into a Twitter timeline pane, then runs
 * follow-up work. SimpleFetcherDelegate supplies the current list to a lambda that calls the
 * repository, and it returns a merge result whose new tweets are forwarded as an event. When the
 * main activity is on home, the reply and DM loaders are then asked to start if enough time has
 * elapsed. The deletable-tab checker starts last.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.fetcher

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_repository.repository_tw.QuotedTweetsOfTweetRepository

import twitter4j.PaginationToken

class QuotedTweetsOfTweetFetcher(private val f: TwTimelineFragment) {
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel
    private val paneType = pagerFragmentViewModel.paneType
    private val mPaneInfo = pagerFragmentViewModel.paneInfo

    suspend fun fetchAsync(nextToken: PaginationToken?, maxResults: Int, fetchTy: ScrollPosAfterFetch) {
        // This check runs before the try block, so a wrong pane type reaches the caller rather
        // than the error toast.
        if (paneType != PaneType.TW_QUOTED_TWEETS_OF_TWEET) {
            throw IllegalStateException("illegal pane type: $paneType")
        }
        try {
            val mergeResult = SimpleFetcherDelegate(f).fetchAsync(fetchTy, ListData.Type.TOKEN_PAGER) { currentList ->
                val repository = QuotedTweetsOfTweetRepository(
                    pagerFragmentViewModel.logger,
                    pagerFragmentViewModel.lastTwitterRequestDelegate,
                    pagerFragmentViewModel.viewModelScope)
                val paneInfo = pagerFragmentViewModel.paneInfo
                // Clamps the page size to 10..100, so 5 becomes 10 and 200 becomes 100.
                val defaultItemCount = maxResults.coerceIn(10, 100)
                val loginUserId = pagerFragmentViewModel.tabAccountIdWIN.accountId
                // The current list from the delegate is passed along with the pagination token, so
                // the repository's result can be merged into what is shown.
                repository.fetchAsync(
                    paneInfo,
                    defaultItemCount,
                    nextToken,
                    loginUserId,
                    currentList)
            }
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(mergeResult.newTweets)
            f.let { fragment ->
                if (fragment.mainActivityViewModel.isHome()) {
                    fragment.twitterFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(
                        fragment.mainActivityViewModel,
                        fragment.requireContext())
                    fragment.twitterFragmentViewModel.startNewDMTopDataLoaderIfTimeHasElapsed(
                        fragment.mainActivityViewModel,
                        fragment.requireContext())
                }
            }
            f.viewModel.startDeletableTabRecordsChecker()
        } catch (e: Throwable) {
            // Failures from the fetch, merge or follow-up steps end here and are not rethrown.
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, e)
        }
    }
}
