/*
 * Routes a search query by pane type to post or user search; other panes ignore it.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.domain.PaneType

suspend fun BsTimelineFragmentViewModel.onClickSearchButton(query: String) {
    when (paneInfo.type) {
        PaneType.BS_SEARCH -> search(query)
        PaneType.BS_SEARCH_USER -> searchUser(query, null, false)
        else -> {}
    }
}
