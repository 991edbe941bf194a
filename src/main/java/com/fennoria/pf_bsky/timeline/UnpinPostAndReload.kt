/*
 * Unpins through BsPinRepository, shows the unpinned message, then re-fetches the given status
 * after a short pause. On the user-posts pane it also reloads the top posts while keeping the
 * scroll position.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.pf_bsky.timeline.repository.BsPinRepository
import com.fennoria.public_resource.R
import kotlinx.coroutines.delay
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

suspend fun BsTimelineFragmentViewModel.unpinPostAndReload(accountIdWIN: AccountIdWIN, status: FeedDefsFeedViewPost) {
    val pinRepository = BsPinRepository(accountIdWIN, logger)
    pinRepository.unpin()
    pagerFragmentViewModel.showSnackbarOrToast(R.string.unpinned_post)
    // 少し待ってから再読込する
    delay(500)
    reloadStatusIn(status)
    // Other pane types refresh only the one status.
    if (pagerFragmentViewModel.paneType == PaneType.BS_USER_POSTS) {
        reloadTopPostsKeepPos()
    }
}
