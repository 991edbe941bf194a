/*
 * Fetches one page of liked tweets for a LIKE pane through SimpleFetcherDelegate with a token
 * pager. It then sends the returned tweets to the pager view model as complement IDs. On the home
 * screen it also asks the view model to start the reply and DM loaders once their interval has
 * passed. Failures inside the fetch and these follow-ups become a common error toast, and only the
 * pane-type check throws to the caller.
 */
package com.fennoria.timeline_fragment_impl.timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_repository.repository.LikedOrderLikeTweetsRepository

/**
 * The logger, pager view model and pane info are taken from the fragment once, when the fetcher is
 * built.
 */
class LikedOrderLikeFetcher(private val f: TimelineFragment) {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = f.logger
    private val mPaneInfo = f.paneInfo

    suspend fun fetchAsync(nextToken: String?, maxResults: Int, scrollAfterFetch: ScrollPosAfterFetch) {
        if (f.paneType != PaneType.LIKE) {
            throw IllegalStateException("illegal pane type: ${f.paneType}")
        }
        try {
            // The argument the delegate hands the lambda is passed straight to the repository, and
            // a new repository is built on every call.
            val fetchResult = SimpleFetcherDelegate(f).fetchAsync(scrollAfterFetch, ListData.Type.TOKEN_PAGER) {
                val repository = LikedOrderLikeTweetsRepository(logger, pagerFragmentViewModel.lastTwitterRequestDelegate, pagerFragmentViewModel.viewModelScope)
                repository.fetchAsync(mPaneInfo, maxResults, nextToken, f.tabAccountId, it)
            }

            // 補完ツイート
            val complementedTweets = fetchResult.newTweets
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(complementedTweets)

            if (f.mainActivityViewModel.isHome()) {
                // リプライ取得(一定時間ごと)
                pagerFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(f.mainActivityViewModel, f.requireContext())

                // DM取得(一定時間ごと)
                pagerFragmentViewModel.startNewDMTopDataLoaderIfTimeHasElapsed(f.mainActivityViewModel, f.requireContext())
            }
        } catch (e: Throwable) {
            CoroutineUtil.showCommonTwitterErrorMessageToast(f.activity, e)
        }
    }
}
