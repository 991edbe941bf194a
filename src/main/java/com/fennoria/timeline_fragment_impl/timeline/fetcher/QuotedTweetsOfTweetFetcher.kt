/*
 * Fetches one page of quoted tweets for a QUOTED_TWEETS_OF_TWEET pane along the same path as the
 * liked-tweets fetcher. That path runs through SimpleFetcherDelegate with a token pager, sends
 * complement tweet IDs and starts the timed reply and DM loaders on the home screen. Pane data
 * here comes from the pager view model rather than the fragment. A successful run ends by starting
 * the deletable tab records checker for the pane's tab key.
 */
package com.fennoria.timeline_fragment_impl.timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_repository.repository_tw.QuotedTweetsOfTweetRepository

class QuotedTweetsOfTweetFetcher(private val f: TimelineFragment) {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    /**
     * The pane type is read once at construction, so the check below sees the value the view model
     * held then.
     */
    private val paneType = pagerFragmentViewModel.paneType
    private val mPaneInfo = pagerFragmentViewModel.paneInfo

    suspend fun fetchAsync(nextToken: String?, maxResults: Int, scrollAfterFetch: ScrollPosAfterFetch) {
        // This throw sits outside the try block, so it reaches the caller instead of becoming a
        // toast.
        if (paneType != PaneType.QUOTED_TWEETS_OF_TWEET) {
            throw IllegalStateException("illegal pane type: $paneType")
        }
        try {
            val fetchResult = SimpleFetcherDelegate(f).fetchAsync(scrollAfterFetch, ListData.Type.TOKEN_PAGER) {
                val repository = QuotedTweetsOfTweetRepository(pagerFragmentViewModel.logger, pagerFragmentViewModel.lastTwitterRequestDelegate, pagerFragmentViewModel.viewModelScope)
                // The page size is clamped to 10..100, so a request for 5 becomes 10, 200 becomes
                // 100 and 50 stays 50.
                repository.fetchAsync(pagerFragmentViewModel.paneInfo, maxResults.coerceIn(10, 100), nextToken, pagerFragmentViewModel.tabAccountId, it)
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

            // Reached only when the fetch and the follow-up calls did not throw.
            f.startDeletableTabRecordsChecker(mPaneInfo.getTabKey())
        } catch (e: Throwable) {
            CoroutineUtil.showCommonTwitterErrorMessageToast(f.activity, e)
        }
    }
}
