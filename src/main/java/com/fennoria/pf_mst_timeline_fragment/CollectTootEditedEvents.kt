/*
 * Launches a lifecycle-scoped coroutine that passes every toot-edited event from the event bus to
 * a TootEditedCollector.
 */
package com.fennoria.pf_mst_timeline_fragment

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

fun MstTimelineFragment.collectTootEditedEvents() {
    lifecycleScope.launch {
        eventBus.tootEditedEvent.collect(TootEditedCollector(this@collectTootEditedEvents))
    }
}
