package com.fennoria.core_bsky

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.domain_bsky.BsFeed

/**
 * One feed (generator) row of the feeds tab, keyed by the feed's cid. The feed itself is kept in
 * BlueskyDBCache.sBsFeedCache (read back through BsFeedListData.feed).
 */
class BsFeedListData(feed: BsFeed) : ListData(Type.BS_FEED, DataId(feed.cid)) {

    init {
        BlueskyDBCache.sBsFeedCache.put(id, feed)
    }

    override fun toString(): String {
        return "BsFeedListData(id=$id)"
    }
}
