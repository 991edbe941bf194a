/*
 * Wraps a Bluesky feed post as a list entry keyed by getKey, caching the post in
 * BlueskyDBCache.sBsKeyToStatusCache and recording whether it is pinned.
 */
package com.fennoria.core_bsky

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.domain_bsky.getKey
import com.fennoria.domain_bsky.isPinned
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

class BsStatusListData : ListData {

    override var pinnedTweet: Boolean = false

    constructor(status: FeedDefsFeedViewPost) : super(
        Type.BS_STATUS, DataId(status.getKey())
    ) {
        setup(status)
    }

    constructor(id: DataId, post: FeedDefsFeedViewPost?) : super(
        Type.BS_STATUS, id
    ) {
        if (post != null) {
            setup(post)
        }
    }

    /**
     * Shared by both constructors so that the cache entry and pinnedTweet are set together. The
     * id-only constructor with a null post skips both, leaving pinnedTweet false.
     */
    private fun setup(post: FeedDefsFeedViewPost) {
        BlueskyDBCache.sBsKeyToStatusCache.put(id, post)
        pinnedTweet = post.isPinned()
    }

    override val idAsLong: Long
        get() = 0 // Bluesky では status にはIDによるアクセスないのでid不定値を返す

    fun pinnedTweet(pinnedTweet: Boolean): BsStatusListData {
        this.pinnedTweet = pinnedTweet
        return this
    }

    /**
     * True when the cache holds a post for this id.
     */
    val isStatusLoaded: Boolean
        get() = BlueskyDBCache.sBsKeyToStatusCache.get(id) != null

    override fun toString(): String {
        return "BsStatusListData(id=$id)"
    }
}
