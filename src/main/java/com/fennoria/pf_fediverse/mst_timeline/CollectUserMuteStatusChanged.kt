package com.fennoria.pf_fediverse.mst_timeline

/**
 * Refreshes the list rows of the user whose mute status changed.
 */
suspend fun MstTimelineFragment.collectUserMuteStatusChanged() {
    eventBus.userMuteStatusChanged.collect {
        // Rows are matched by screen name plus instance name, not user id.
        tpAdapter.onListDataItemUpdated(it.targetScreenNameWIN)
    }
}
