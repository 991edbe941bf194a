package com.fennoria.pf_fediverse.mst_timeline

/**
 * Hides or reloads the user's toots pane when that user's mute status changes.
 */
suspend fun MstTimelineFragment.collectUserMuteStatusChanged() {
    eventBus.userMuteStatusChanged.collect(UserMuteStatusCollector(this))
}
