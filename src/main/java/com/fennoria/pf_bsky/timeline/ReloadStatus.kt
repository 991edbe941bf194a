/*
 * Reloads one feed post in the timeline model and shows the reloaded message as a snackbar or
 * toast only when the reload reports success.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.public_resource.R as PublicResourceR
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

private suspend fun reloadStatusAndNotify(
    model: BsTimelineViewModel,
    status: FeedDefsFeedViewPost
) {
    model.logger.dd {
        "reloadStatus: ${status.post.cid}, ${status.post.uri}}"
    }
    val reloaded = model.reloadStatusIn(status)
    if (reloaded) {
        model.pagerFragmentViewModel.showSnackbarOrToast(PublicResourceR.string.reloaded)
    }
}
