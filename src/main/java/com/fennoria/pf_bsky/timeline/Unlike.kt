/*
 * Unlikes a post for the account, notifies the user, waits 500 ms, then reloads the post and
 * returns the reload's result.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_bsky.timeline.repository.BsLikeRepository
import com.fennoria.public_resource.R as PublicResourceR
import kotlinx.coroutines.delay
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

private suspend fun unlikeStatus(
    model: BsTimelineViewModel,
    accountIdWIN: AccountIdWIN,
    status: FeedDefsFeedViewPost,
): Boolean {
    // The like is identified by the viewer's like value on the post, not by the post's cid or uri.
    BsLikeRepository(accountIdWIN, model.logger).unlike(status.post.viewer?.like)
    model.pagerFragmentViewModel.showSnackbarOrToast(PublicResourceR.string.destroyed_favorite_message_like)
    delay(500L)
    return model.reloadStatusIn(status)
}
