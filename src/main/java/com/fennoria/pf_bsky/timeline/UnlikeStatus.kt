/*
 * Removes the account's like from a post, announces it, then reloads the post and returns the
 * reload's result.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_bsky.timeline.repository.BsLikeRepository
import com.fennoria.public_resource.R
import kotlinx.coroutines.delay
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

suspend fun BsTimelineFragmentViewModel.unlikeStatus(
    accountIdWIN: AccountIdWIN,
    status: FeedDefsFeedViewPost
): Boolean {
    val bsLikeRepository = BsLikeRepository(accountIdWIN, logger)
    // The post's viewer like record must be present; otherwise this throws before the notice.
    bsLikeRepository.unlike(status.post.viewer?.like!!)
    pagerFragmentViewModel.showSnackbarOrToast(R.string.destroyed_favorite_message_like)
    delay(500)
    return reloadStatusIn(status)
}
