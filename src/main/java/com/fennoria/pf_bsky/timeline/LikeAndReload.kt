/*
 * Likes a post for the given account, shows a confirmation, waits 500 ms, then reloads that post
 * and returns reloadStatusIn's result.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_bsky.timeline.repository.BsLikeRepository
import com.fennoria.public_resource.R as PublicResourceR
import kotlinx.coroutines.delay
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

private suspend fun BsTimelineViewModel.likeAndReload(
    accountIdWIN: AccountIdWIN,
    status: FeedDefsFeedViewPost
): Boolean {
    val bsLikeRepository = BsLikeRepository(accountIdWIN, logger)
    // Both cid and uri must be non-null; if either is missing, a NullPointerException is thrown
    // before any like request.
    bsLikeRepository.like(status.post.cid!!, status.post.uri!!)
    pagerFragmentViewModel.showSnackbarOrToast(PublicResourceR.string.created_favorite_message_like)
    delay(500)
    return reloadStatusIn(status)
}
