/*
 * Holds up to 2000 TaiStatus objects by Long key, evicting the least recently used.
 */
package com.fennoria.core_taittsuu

import brisatro.entity.TaiStatus

import androidx.collection.LruCache

object TaittsuuDBCache {
    private const val STATUS_CACHE_SIZE = 2000
    val sTaiitsuStatusCache = LruCache<Long, TaiStatus>(STATUS_CACHE_SIZE)
}
