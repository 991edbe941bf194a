/*
 * Holds app-wide in-memory LruCaches for Mastodon and Misskey objects keyed by strings; with
 * sizeOf not overridden, each capacity is an entry count and the least recently used entry is
 * dropped once it is reached.
 */
package com.fennoria.domain_fediverse

import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Conversation
import mastodon4j.api.entity.Notification
import mastodon4j.api.entity.Status
import misskey4j.api.response.i.IFavoritesResponse
import misskey4j.api.response.notes.UsersReactionsResponse
import misskey4j.entity.Note
import misskey4j.entity.User
import androidx.collection.LruCache

object FediverseDBCache {
    private const val STATUS_CACHE_SIZE = 2000
    /**
     * User caches are far smaller than the 2000-entry status caches: 20 Mastodon accounts and 100
     * Misskey users.
     */
    private const val MST_USER_CACHE_SIZE = 20
    private const val MKY_USER_CACHE_SIZE = 100

    val sMstStatusCache = LruCache<String, Status>(STATUS_CACHE_SIZE)
    val sMstNotificationCache = LruCache<String, Notification>(1000)
    val sMstConversationCache = LruCache<String, Conversation>(1000)
    val sMkyNoteCache = LruCache<String, Note>(STATUS_CACHE_SIZE)
    val sMkyFavoriteCache = LruCache<String, IFavoritesResponse>(1000)
    /**
     * Fully qualified because the short name Notification already refers to the imported Mastodon
     * type.
     */
    val sMkyNotificationCache = LruCache<String, misskey4j.entity.Notification>(1000)
    val sMkyUserReactionCache = LruCache<String, UsersReactionsResponse>(1000)

    val sMkyUserCacheByUserId = LruCache<String, User>(MKY_USER_CACHE_SIZE)
    val sMstUserCacheByUserId = LruCache<String, Account>(MST_USER_CACHE_SIZE)
}
