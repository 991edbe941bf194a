/*
 * Loads notification posts around the cursor using the items currently shown.
 */
package com.fennoria.pf_bsky.timeline

private suspend fun BsTimelineViewModel.loadPostsInNotificationsFromUi() {
    val listDataList = uiState.value.items
    loadPostsInNotificationsAroundCursor(listDataList)
}
