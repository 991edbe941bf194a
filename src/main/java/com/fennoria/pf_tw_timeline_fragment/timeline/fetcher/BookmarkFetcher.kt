/*
 * Loads one page of bookmarked tweets for a TW_BOOKMARK pane, using a pagination token and a
 * BookmarkTweetsRepository that is built inside the SimpleFetcherDelegate lambda. The new tweets
 * are then sent as a complement-ID event. On the home screen, the reply and DM top-data loaders
 * are also started. Failures inside the try block go to OAuth2Presenter instead of being rethrown.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_timeline_fragment_impl.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.OAuth2Presenter
import com.fennoria.timeline_repository.repository.BookmarkTweetsRepository
import ye.n_2
import twitter4j.PaginationToken

/**
 * ブックマーク
 */
class BookmarkFetcher(private val f: TwTimelineFragment) {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    /**
     * Pane info comes from the pager view model here, not from the fragment.
     */
    private val mPaneInfo = pagerFragmentViewModel.paneInfo
    suspend fun fetchAsync(
        nextToken: PaginationToken,
        maxResults: Int,
        fetch: ScrollPosAfterFetch,
    ) {
        // This check runs before the try block, so any pane type other than TW_BOOKMARK throws
        // IllegalStateException to the caller instead of reaching the presenter.
        check(!(pagerFragmentViewModel.paneType != PaneType.TW_BOOKMARK)) { "illegal pane type: " + pagerFragmentViewModel.paneType }
        try {
            val fetcherDelegate = SimpleFetcherDelegate(f)
            val result = fetcherDelegate.fetchAsync(fetch, ListData.Type.TOKEN_PAGER) { db ->
                val repository = BookmarkTweetsRepository(
                    pagerFragmentViewModel.logger,
                    pagerFragmentViewModel.lastTwitterRequestDelegate,
                    pagerFragmentViewModel.viewModelScope
                )
                repository.fetchAsync(
                    mPaneInfo,
                    n_2.i(maxResults, 100),
                    nextToken,
                    pagerFragmentViewModel.tabAccountIdWIN.accountId,
                    db,
                )
            }
            // Only the tweets this fetch reports as new are sent in the event.
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(result.newTweets)
            // requireContext throws if the fragment is detached, and because that happens inside
            // the try, the presenter handles it.
            if (f.mainActivityViewModel.isHome()) {
                f.twitterFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(
                    f.mainActivityViewModel,
                    f.requireContext()
                )
                f.twitterFragmentViewModel.startNewDMTopDataLoaderIfTimeHasElapsed(
                    f.mainActivityViewModel,
                    f.requireContext()
                )
            }
        } catch (e: Throwable) {
            OAuth2Presenter(f).showReauthOAuth2ConfirmDialogOrCommonErrorMessageToast(e)
        }
    }
}
