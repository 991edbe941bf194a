/*
 * Bluesky paging parameters: a page size that defaults to 50 and an optional cursor.
 */
package com.fennoria.domain_bsky

data class BsPager(
    val limit: Int = 50,
    val cursor: String? = null,
)
