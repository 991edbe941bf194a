/*
 * Fetches the next page of known followers starting at the pager's stored cursor.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.core_bsky.BsPagerListData

internal suspend fun BsTimelineViewModel.loadKnownFollowersForPager(pagerListData: BsPagerListData) {
    val cursor = pagerListData.pager.cursor
    fetchKnownFollowers(cursor)
}
