package com.fennoria.pf_fediverse.mst_timeline

import androidx.lifecycle.lifecycleScope
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstFragmentReloadTootPresenter

/**
 * Events the timeline follows while it is shown: a toot edited in the composer is loaded again
 * when this list holds it.
 */
suspend fun MstTimelineFragment.collectResumedEvents() {
    eventBus.tootEditedEvent.collect { statusId ->
        logger.dd { "編集完了: $statusId" }
        if (viewModel.mStatusList.any { it.id == statusId }) {
            MstFragmentReloadTootPresenter(logger, lifecycleScope, viewModel)
                .startReloadStatusAfterDelaying(statusId, tabAccountIdWIN)
        }
    }
}
