package com.fennoria.pf_bsky.timeline.presenter

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.pf_bsky.timeline.BsTimelineFragment

/**
 * Pins a feed from the feed list: a feed is pinned when the home deck holds a tab for it, so
 * pinning adds that tab (with the default account as its reference account, as the feed tab's
 * "add to home" menu does). The deck offers no removal here, so an already pinned feed stays.
 */
class ToggleFeedPinnedPresenter(private val f: BsTimelineFragment) {

    fun toggleFeedPinned(feed: BsFeed) {
        val feedUri = feed.feed.uri ?: return
        if (f.viewModel.pinnedFeedUris.value.contains(feedUri)) {
            f.logger.dd { "already pinned: $feedUri" }
            return
        }
        f.mainUseCaseProvider.getAddHomeTabUseCase(f.requireActivity())
            .addBsFeedToHome(
                feedUri,
                feed.feed.displayName ?: "",
                AccountIdWIN.DEFAULT,
                f.tabAccountIdWIN
            )
        f.viewModel.updatePinnedFeeds()
    }
}
