/*
 * Deletes the account's repost of a post, shows a removal message, waits 500 ms, then reloads that
 * post and returns reloadStatusIn's result.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_bsky.timeline.repository.BsRepostRepository
import com.fennoria.public_resource.R as PublicResourceR
import kotlinx.coroutines.delay
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

private suspend fun BsTimelineViewModel.deleteRepostAndReload(
    accountIdWIN: AccountIdWIN,
    status: FeedDefsFeedViewPost
): Boolean {
    val bsRepostRepository = BsRepostRepository(accountIdWIN, logger)
    // Because viewer is nullable, the repost reference passed here may be null.
    bsRepostRepository.deleteRepost(status.post.viewer?.repost)
    pagerFragmentViewModel.showSnackbarOrToast(PublicResourceR.string.removed_repost_message)
    delay(500)
    return reloadStatusIn(status)
}
