/*
 * Broadcasts an update-all-tabs event through the shared event bus.
 */
package com.fennoria.pf_bsky.timeline

private suspend fun BsTimelineViewModel.updateAllTabsAfterZoom() {
    eventBus.sendUpdateAllTabsEvent()
}
