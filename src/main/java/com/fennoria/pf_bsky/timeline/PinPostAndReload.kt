/*
 * Pins a post for the account, shows a confirmation, then reloads that post and, on a user-posts
 * pane, the top of the list.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.pf_bsky.timeline.repository.BsPinRepository
import com.fennoria.public_resource.R
import kotlinx.coroutines.delay
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

suspend fun BsTimelineFragmentViewModel.pinPostAndReload(accountIdWIN: AccountIdWIN, status: FeedDefsFeedViewPost) {
    val repository = BsPinRepository(accountIdWIN, logger)
    // Both cid and uri are force-unwrapped, so a post missing either throws before the pin request
    // is sent.
    repository.pin(status.post.cid!!, status.post.uri!!)
    pagerFragmentViewModel.showSnackbarOrToast(R.string.pinned_post_done)
    // Pauses 500 ms between pinning and reloading.
    delay(500)
    reloadStatusIn(status)
    if (pagerFragmentViewModel.paneType == PaneType.BS_USER_POSTS) {
        reloadTopPostsKeepPos()
    }
}
