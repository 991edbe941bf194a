package com.fennoria.core_taittsuu

import brisatro.entity.TaiStatus

import u.x_2

object TaittsuuDBCache {
    private const val STATUS_CACHE_SIZE = 2000
    /**
     * Shared for the whole process as an object singleton, created with STATUS_CACHE_SIZE of 2000.
     */
    val sTaiitsuStatusCache = x_2<Long, TaiStatus>(STATUS_CACHE_SIZE)
}
