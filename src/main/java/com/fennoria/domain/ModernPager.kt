/*
 * Paging parameters of a Twitter API v2 timeline fetch: the page size and the id range, where -1
 * means "not set".
 */
package com.fennoria.domain

data class ModernPager(
    val maxResults: Int,
    val sinceId: Long = -1L,
    val untilId: Long = -1L,
)
