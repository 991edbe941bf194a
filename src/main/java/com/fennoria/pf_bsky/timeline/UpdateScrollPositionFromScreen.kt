/*
 * Stores the scroll position, then records the first reposter DID for each reposted post on
 * screen, keyed by the post's cid.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.status
import com.fennoria.domain_bsky.isRepost

fun BsTimelineFragmentViewModel.updateScrollPositionFromScreen(
    position: Int,
    visibleItemCount: Int
) {
    updateScrollPositionFromScreen(position)
    val listItems = uiState.value.items
    // 下から上へ走査する
    for (index in (position + visibleItemCount) downTo position) {
        if (index >= listItems.size) continue
        val item = listItems[index]
        if (item !is BsStatusListData) continue
        val status = item.status
        if (status != null && status.isRepost()) {
            val cid = status.post.cid ?: continue
            val firstReadRepostDid = readRepostPostDidToFirstReadRepostDidMap[cid]
            if (firstReadRepostDid != null) continue // すでに記録済
            val reason = status.reason
            val did = reason?.asReasonRepost?.by?.did
            if (did != null) {
                readRepostPostDidToFirstReadRepostDidMap[cid] = did
            }
        }
    }
}
