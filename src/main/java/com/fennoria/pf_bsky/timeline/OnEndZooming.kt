/*
 * Posts an update-all-tabs event on the event bus when zooming ends.
 */
package com.fennoria.pf_bsky.timeline

suspend fun BsTimelineFragmentViewModel.onEndZooming() {
    eventBus.sendUpdateAllTabsEvent()
}
