/*
 * Loads bookmark timeline pages for a fragment whose pane must be of bookmark type. fetchAsync
 * pulls a page through an ordered delegate backed by a bookmark repository, and loadDbAsync hands
 * local loading to SimpleDBLoader.
 */
package com.fennoria.timeline_fragment_impl.timeline.loader

import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterAcquiredTweet
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.presenter.OAuth2Presenter
import com.fennoria.timeline_fragment_impl.timeline.repository.BookmarkTwitterDataRepository

class BookmarkLoader(private val f: TimelineFragment) {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = pagerFragmentViewModel.logger
    private val mPaneInfo = pagerFragmentViewModel.paneInfo
    /**
     * Built lazily on the first fetch, then reused by later fetches.
     */
    private val delegate by lazy { OrderedLoaderDelegate(f) }

    suspend fun fetchAsync(nextToken: String?, maxResults: Int, tweet: ScrollPosAfterAcquiredTweet) {
        // This check sits outside the try, so a wrong pane type reaches the caller as an exception
        // rather than as an error message.
        if (pagerFragmentViewModel.paneType != PaneType.BOOKMARK) {
            throw IllegalStateException("illegal pane type: ${pagerFragmentViewModel.paneType}")
        }

        try {
            // The delegate supplies the list that the repository fills. Page size is capped, so a
            // request for 250 asks for 100.
            delegate.fetchAsync(tweet) { list ->
                BookmarkTwitterDataRepository(logger, pagerFragmentViewModel).fetchAsync(
                    mPaneInfo,
                    maxResults.coerceAtMost(100),
                    nextToken,
                    pagerFragmentViewModel.tabAccountId,
                    list
                )
            }
        } catch (e: Throwable) {
            // Failures from the delegate or repository are shown to the user instead of being
            // rethrown.
            OAuth2Presenter(f).showReauthOAuth2ConfirmDialogOrCommonErrorMessageToast(e)
        }
    }

    suspend fun loadDbAsync() {
        if (pagerFragmentViewModel.paneType != PaneType.BOOKMARK) {
            throw IllegalStateException("illegal pane type: ${pagerFragmentViewModel.paneType}")
        }
        SimpleDBLoader(f).loadDbAsync()
    }
}
