/*
 * Paging parameters of a Twitter direct message fetch: how many events to ask for and the cursor
 * of the next page (null for the newest page).
 */
package com.fennoria.domain

data class DMPager(
    var count: Int = 50,
    var cursor: String? = null,
)
