package com.fennoria.shared_core

import androidx.collection.LruCache
import com.fennoria.domain.MuteCheckResult

/**
 * In-memory caches shared by all services.
 */
object SharedAppCache {
    /**
     * The mute check result of each post id, so a post is judged once while it is shown. Cleared
     * when the mute rules change.
     */
    @JvmField
    val sMuteStatusIdCache = LruCache<String, MuteCheckResult>(5000)
}
