/*
 * Extension helpers over kbsky feed types that detect repost and pin reasons and build a string
 * key that keeps those entries apart from the plain post.
 */
package com.fennoria.domain_bsky

import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsReasonPin
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsReasonRepost
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost

/**
 * Post cid "c1" reposted by did "d1" gives "c1_d1", pinned gives "c1_pinned", plain gives "c1", or
 * "" when the cid is null.
 */
fun FeedDefsFeedViewPost.getKey(): String {
    return when {
        isRepost() -> "${post.cid}_${(reason?.asReasonRepost?.by?.did)}"
        isPinned() -> "${post.cid}_pinned"
        else -> post.cid ?: ""
    }
}

fun FeedDefsPostView.getToFeedPost(): FeedPost? {
    return record?.asFeedPost
}

fun FeedDefsFeedViewPost.isPinned(): Boolean {
    return reason is FeedDefsReasonPin
}

fun FeedDefsFeedViewPost.isRepost(): Boolean {
    return reason is FeedDefsReasonRepost
}
