/*
 * Pairs a Bluesky feed generator with its cid and list type, and derives its web link.
 */
package com.fennoria.domain_bsky

import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsGeneratorView

data class BsFeed(
    val cid: String,
    val feed: FeedDefsGeneratorView,
    val type: Type,
) {
    enum class Type {
        Saved,
        Pinned,
        Normal,
    }

    companion object {
        fun getFeedUrl(feedUri: String): String {
            return "https://bsky.app/profile/" + feedUri.substringAfter("at://").substringBefore("/") + "/feed/" + feedUri.substringAfterLast("/")
        }
    }

    val url: String
        get() {
            return getFeedUrl(feed.uri ?: "")
        }
}
