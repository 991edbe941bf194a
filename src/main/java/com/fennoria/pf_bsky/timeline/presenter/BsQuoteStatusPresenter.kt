/*
 * Opens the Bluesky compose screen to quote a timeline post, sending the post's URI with an empty
 * body.
 */
package com.fennoria.pf_bsky.timeline.presenter

import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

class BsQuoteStatusPresenter(private val f: BsTimelineFragment) {

    fun startQuote(status: FeedDefsFeedViewPost) {
        // The post is stored in the shared URI cache before launch, under the same URI that is
        // sent as QUOTE_URI.
        BlueskyDBCache.sBsUriToPostCache.put(status.post.uri!!, status.post)
        f.activityProvider
            .createBlueskyPostComposeActivityIntent(
                f.activity,
                f.tabAccountIdWIN
            )
            .apply {
                putExtra("QUOTE_URI", status.post.uri)
                putExtra("BODY", "")
                // Start and end are both 0, so the cursor begins at the start of the empty body.
                putExtra("INIT_CURSOR_START", 0)
                putExtra("INIT_CURSOR_END", 0)
                f.tweetReplyLauncher.launch(this)
            }
        f.doCancelTask()
    }
}
