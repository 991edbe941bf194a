/*
 * Opens the Bluesky reply composer for a timeline post, unless the thread gate forbids replies. In
 * that case, a snackbar or toast is shown instead. Before the composer starts, the post is stored
 * in the shared URI cache, and only its URI is passed in the intent.
 */
package com.fennoria.pf_bsky.timeline.presenter

import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.pf_bsky.timeline.util.ThreadGateUtil
import com.fennoria.public_resource.R
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

class ShowBsReplyActivityPresenter(
    private val f: BsTimelineFragment,
) {
    private fun showReplyActivity(post: FeedDefsFeedViewPost) {
        // The intent carries only the URI, so the full post is cached under that same key first.
        // The !! throws if the post has no URI.
        BlueskyDBCache.sBsUriToPostCache.put(post.post.uri!!, post.post)
        val activity = f.activityProvider.createBlueskyPostComposeActivityIntent(
            f.requireContext(),
            f.tabAccountIdWIN,
        )
        activity.putExtra("IN_REPLY_TO_POST_URI", post.post.uri)
        f.startActivity(activity)
    }

    // スレッドゲートチェック：返信禁止の場合に警告を出す
    fun showReplyActivityWithThreadgateCheck(status: FeedDefsFeedViewPost) {
        val threadGateUtil = ThreadGateUtil()
        if (threadGateUtil.isReplyDisabled(status)) {
            f.pagerFragmentViewModel.showSnackbarOrToast(R.string.threadgate_reply_restricted)
        } else {
            showReplyActivity(status)
        }
    }
}
