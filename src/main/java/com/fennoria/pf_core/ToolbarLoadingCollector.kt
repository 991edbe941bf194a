/*
 * Mirrors a boolean loading stream into the pager view model's current-job state, with true
 * marking the job running and false clearing its info.
 */
package com.fennoria.pf_core

import kotlinx.coroutines.flow.FlowCollector

class ToolbarLoadingCollector(private val fragment: PagerFragmentImpl) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            fragment.pagerFragmentViewModel.setCurrentJobRunning()
            fragment.logger.dd("updateMainToolbar(running)")
        } else {
            fragment.pagerFragmentViewModel.clearCurrentJobInfo()
            fragment.logger.dd("updateMainToolbar(clear)")
        }
        // Fired after the state change in both branches, so anything reacting to this event sees
        // the updated job state.
        fragment.mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
    }
}
