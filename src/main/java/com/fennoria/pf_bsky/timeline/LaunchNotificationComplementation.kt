/*
 * Launches notification post complementation in the view model scope, clearing any earlier stop
 * state first and keeping the refreshing state shown while loading.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.db_api.listdata.ListData

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

internal fun BsTimelineViewModel.launchNotificationComplementation(newItems: List<ListData>) {
    viewModelScope.launch {
        postsInNotificationQueueFetcher.restoreErrorIfStopped()
        stopNotificationComplementationFetcher = false
        withRefreshing {
            loadPostsInNotificationsForPager(newItems)
        }
    }
}
