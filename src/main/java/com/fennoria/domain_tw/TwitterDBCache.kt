/*
 * In-memory caches of Twitter data shared across the process: statuses and wrapped v2 tweets by
 * id, and users by id and by screen name. Each keeps its most recently used entries up to its
 * size.
 */
package com.fennoria.domain_tw

import androidx.collection.LruCache
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TweetWrap
import twitter4j.Status
import twitter4j.User

object TwitterDBCache {
    private const val STATUS_CACHE_SIZE = 2000
    private const val USER_CACHE_SIZE = 5
    private const val USER_SCREEN_NAME_CACHE_SIZE = 10

    val sStatusCache = LruCache<Long, Status>(STATUS_CACHE_SIZE)
    val sTweetCache = LruCache<Long, TweetWrap>(STATUS_CACHE_SIZE)

    /**
     * Users are held twice, by id and by screen name; nothing keeps the two in step.
     */
    val sUserCacheByUserId = LruCache<Long, User>(USER_CACHE_SIZE)
    val sUserCacheByScreenName = LruCache<ScreenName, User>(USER_SCREEN_NAME_CACHE_SIZE)
}
