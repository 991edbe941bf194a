/*
 * Handles a tap on a pager row by marking it as loading, redrawing, and picking a fetch path from
 * the pane type. User lists fetch from the pager cursor inside a wrapper that clears the pager or
 * throws, then return at once. Searches and other timelines use fetchers that merge the results
 * into the current items at the given scroll position. For notifications, items that were absent
 * before the fetch count as new and are passed to background post complementation.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosType
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyFetcher
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyNotificationFetcher
import com.fennoria.pf_bsky.timeline.fetcher.BlueskySearchFetcher
import com.fennoria.shared_core.TPConfig

internal suspend fun BsTimelineViewModel.onClickPagerWithScrollPos(
    pagerListData: BsPagerListData,
    scrollPosType: ScrollPosType
) {
    // This is set before the redraw so the row shows its loading state while the fetch runs.
    pagerListData.setPagerLoading(true)
    redraw()
    when (paneInfo.type) {
        PaneType.BS_FOLLOW,
        PaneType.BS_FOLLOWER -> {
            this@onClickPagerWithScrollPos.networkLoadingWithPagerClearOrThrow {
                loadUsersForPager(pagerListData)
            }
            return
        }

        PaneType.BS_KNOWN_FOLLOWER -> {
            this@onClickPagerWithScrollPos.networkLoadingWithPagerClearOrThrow {
                loadKnownFollowersForPager(pagerListData)
            }
            return
        }

        PaneType.BS_SEARCH -> {
            val fetcher = BlueskySearchFetcher(this)
            fetcher.fetchAsync(
                searchText.value as String,
                pagerListData.pager,
                scrollPosType,
                uiState.value.items
            )
        }

        PaneType.BS_SEARCH_USER -> {
            searchUser(searchText.value as String, pagerListData, false)
        }

        PaneType.BS_NOTIFICATIONS -> {
            // These ids are taken before fetching, so anything missing from them afterwards is
            // new; for example, 20 items before and 35 after yields 15.
            val oldIds = uiState.value.items.map { it.id }.toSet()
            val fetcher = BlueskyNotificationFetcher(this)
            fetcher.fetchAsync(pagerListData.pager, scrollPosType, uiState.value.items)

            val newItems = uiState.value.items.filter { it.id !in oldIds }
            launchNotificationComplementation(newItems)
        }

        else -> {
            val fetcher = BlueskyFetcher(this)
            val pager = pagerListData.pager.copy(TPConfig(logger).tweetGetCount)
            fetcher.fetchAsync(pager, scrollPosType, uiState.value.items)
        }
    }
}
