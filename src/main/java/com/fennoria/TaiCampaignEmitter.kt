/*
 * Refreshes the pane title only when true is emitted; false values change nothing.
 */
package com.fennoria

import kotlinx.coroutines.flow.FlowCollector

internal class TaiCampaignEmitter(private val pane: FennoRia) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            pane.mySetTitle()
        }
    }
}
