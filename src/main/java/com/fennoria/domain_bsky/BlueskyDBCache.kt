/*
 * Holds app-wide in-memory caches of Bluesky objects, one androidx LruCache per kind of object,
 * each keyed by a string. No cache overrides sizeOf, so every capacity counts entries, and a put
 * into a full cache evicts the least recently used entry.
 */
package com.fennoria.domain_bsky

import com.fennoria.domain.UserWrap
import androidx.collection.LruCache
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

object BlueskyDBCache {
    private const val STATUS_CACHE_SIZE = 2000
    private const val USER_CACHE_SIZE1 = 100
    private const val USER_CACHE_SIZE2 = 1000
    val sBsKeyToStatusCache = LruCache<String, FeedDefsFeedViewPost>(STATUS_CACHE_SIZE)
    /**
     * Uses the 1000-entry user limit, as the feed cache does; only the screen-name cache gets the
     * 100-entry limit.
     */
    val sBsNotificationCache = LruCache<String, NotificationListNotificationsNotification>(USER_CACHE_SIZE2)
    val sBsCidToPostCache = LruCache<String, FeedDefsPostView>(STATUS_CACHE_SIZE)
    val sBsUriToPostCache = LruCache<String, FeedDefsPostView>(STATUS_CACHE_SIZE)
    val sBsFeedCache = LruCache<String, BsFeed>(USER_CACHE_SIZE2)
    val sScreenNameToUserWrapCache = LruCache<String, UserWrap>(USER_CACHE_SIZE1)
    val sDidToUserCache = LruCache<String, ActorDefsProfileView>(USER_CACHE_SIZE2)
}
