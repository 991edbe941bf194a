/*
 * Loads the next page of a Bluesky pane, choosing the fetch path by pane type after marking the
 * pager as loading. Follow, follower and known-follower panes fetch users from the pager cursor;
 * search, user search and notifications use their own fetchers; every other pane goes through
 * BlueskyFetcher.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosType
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyFetcher
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyNotificationFetcher
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyPostsInNotificationFetcher
import com.fennoria.pf_bsky.timeline.fetcher.BlueskySearchFetcher
import com.fennoria.shared_core.TPConfig

suspend fun BsTimelineFragmentViewModel.loadPagerWithScrollPos(pagerListData: BsPagerListData, scrollPosType: ScrollPosType) {
    // Set before redraw so the loading state can be drawn before any network call starts.
    pagerListData.pagerLoading = true
    redraw()
    when (paneInfo.type) {
        PaneType.BS_FOLLOW, PaneType.BS_FOLLOWER -> {
            networkLoadingWithPagerClearOrThrow({
                fetchUsers(pagerListData.pager.cursor)
            })
        }
        PaneType.BS_KNOWN_FOLLOWER -> {
            networkLoadingWithPagerClearOrThrow({
                fetchKnownFollowers(pagerListData.pager.cursor)
            })
        }
        PaneType.BS_SEARCH -> {
            BlueskySearchFetcher(this).fetchAsync(searchText.value, pagerListData.pager, scrollPosType, uiState.value.items)
        }
        PaneType.BS_SEARCH_USER -> {
            searchUser(searchText.value, pagerListData, false)
        }
        PaneType.BS_NOTIFICATIONS -> {
            // Ids present before the fetch, so the filter below keeps only items the fetcher
            // added: 20 existing plus 20 fetched leaves 20.
            val originalIds = uiState.value.items.map {
                it.id
            }.toSet()
            BlueskyNotificationFetcher(this).fetchAsync(pagerListData.pager, scrollPosType, uiState.value.items)
            // Load the posts referenced by the newly added notifications only
            val newItems = uiState.value.items.filter {
                it.id !in originalIds
            }
            BlueskyPostsInNotificationFetcher(this).loadPostsInNotifications(newItems)
        }
        else -> {
            // Passes a copy of the pager made with the configured tweetGetCount rather than the
            // pager itself.
            BlueskyFetcher(this).fetchAsync(pagerListData.pager.copy(TPConfig(logger).tweetGetCount), scrollPosType, uiState.value.items)
        }
    }
}
