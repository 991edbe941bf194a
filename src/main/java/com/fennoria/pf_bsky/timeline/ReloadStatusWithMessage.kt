/*
 * Reloads one post through reloadStatusIn and shows the reloaded notice only when that call
 * returns true.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.public_resource.R
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

suspend fun BsTimelineFragmentViewModel.reloadStatusWithMessage(status: FeedDefsFeedViewPost) {
    logger.dd { "reloadStatus: ${status.post.cid}, ${status.post.uri}}" }
    if (reloadStatusIn(status)) {
        pagerFragmentViewModel.showSnackbarOrToast(R.string.reloaded)
    }
}
