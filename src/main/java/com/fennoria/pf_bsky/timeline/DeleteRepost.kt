/*
 * Deletes this account's repost of a timeline post, shows a confirmation message, then reloads the
 * post and returns that result.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_bsky.timeline.repository.BsRepostRepository
import com.fennoria.public_resource.R
import kotlinx.coroutines.delay
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

suspend fun BsTimelineFragmentViewModel.deleteRepost(accountIdWIN: AccountIdWIN, status: FeedDefsFeedViewPost): Boolean {
    val repository = BsRepostRepository(accountIdWIN, logger)
    // The viewer repost reference must be set; otherwise this throws.
    repository.deleteRepost(status.post.viewer?.repost!!)
    pagerFragmentViewModel.showSnackbarOrToast(R.string.removed_repost_message)

    // 少し待ってから再読込する
    delay(500)
    return reloadStatusIn(status)
}
