/*
 * Each collect suspends until its flow ends, so separate launches keep one collector from blocking
 * the others.
 */
package com.fennoria

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.launchViewModelEventCollectors(pane: FennoRia) {
    launch { pane.collectFabInfo() }
    launch { pane.collectSearchQueryUpdatedEvent() }
    launch { pane.collectTaiHomeCampaignEnabledStateFlow() }
}
