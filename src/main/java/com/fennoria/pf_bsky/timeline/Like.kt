/*
 * Likes a post for the given account, confirms it to the user, then pauses and returns the result
 * of reloading that post.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_bsky.timeline.repository.BsLikeRepository
import com.fennoria.public_resource.R
import kotlinx.coroutines.delay
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

/** いいね */
suspend fun BsTimelineFragmentViewModel.like(accountIdWIN: AccountIdWIN, status: FeedDefsFeedViewPost): Boolean {
    val repository = BsLikeRepository(accountIdWIN, logger)
    // Needs the post's cid and uri; a null one throws here.
    repository.like(status.post.cid!!, status.post.uri!!)

    pagerFragmentViewModel.showSnackbarOrToast(R.string.created_favorite_message_like)

    // 少し待ってから再読込する
    delay(500)
    return reloadStatusIn(status)
}
