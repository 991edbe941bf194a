/*
 * Fetches the next page of users starting at the pager's stored cursor.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.core_bsky.BsPagerListData

internal suspend fun BsTimelineViewModel.loadUsersForPager(pagerListData: BsPagerListData) {
    val cursor = pagerListData.pager.cursor
    fetchUsers(cursor)
}
