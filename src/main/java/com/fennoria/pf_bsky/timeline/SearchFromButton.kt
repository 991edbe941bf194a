/*
 * Routes a search-button press to post or user search by pane type; other panes ignore it.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.domain.PaneType

// 検索UIから検索する
internal suspend fun BsTimelineViewModel.searchFromButton(query: String) {
    when(paneInfo.type) {
        PaneType.BS_SEARCH -> {
            search(query)
        }
        PaneType.BS_SEARCH_USER -> {
            searchUser(query, null, false)
        }
        else -> {
            //NOP
        }
    }


}
