/*
 * Reposts a post for the given account, announces it, then reloads the post and returns the
 * reload's result.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_bsky.timeline.repository.BsRepostRepository
import com.fennoria.public_resource.R
import kotlinx.coroutines.delay
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

suspend fun BsTimelineFragmentViewModel.repostStatus(
    accountIdWIN: AccountIdWIN,
    status: FeedDefsFeedViewPost
): Boolean {
    val bsRepostRepository = BsRepostRepository(accountIdWIN, logger)
    // Throws if the post lacks a cid or uri, before the notice is shown.
    bsRepostRepository.repost(status.post.cid!!, status.post.uri!!)
    pagerFragmentViewModel.showSnackbarOrToast(R.string.reposted_message)
    delay(500)
    return reloadStatusIn(status)
}
