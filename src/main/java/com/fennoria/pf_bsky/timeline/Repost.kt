/*
 * Reposts a post for the given account, notifies the user, waits 500 ms, then reloads the post and
 * returns the reload's result.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_bsky.timeline.repository.BsRepostRepository
import com.fennoria.public_resource.R as PublicResourceR
import kotlinx.coroutines.delay
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

private suspend fun repostStatus(
    model: BsTimelineViewModel,
    accountIdWIN: AccountIdWIN,
    status: FeedDefsFeedViewPost
): Boolean {
    // Both cid and uri must be non-null, because !! throws before the repost is sent.
    BsRepostRepository(accountIdWIN, model.logger).repost(status.post.cid!!, status.post.uri!!)
    model.pagerFragmentViewModel.showSnackbarOrToast(PublicResourceR.string.reposted_message)
    delay(500L)
    return model.reloadStatusIn(status)
}
