/*
 * Opens the periodic update worker viewer dialog on the current fragment, posts an Initial
 * "preparing" status message on the event bus, and then enqueues the periodic update worker.
 */
package com.fennoria.main.periodic_update_worker_viewer

import androidx.fragment.app.Fragment
import com.fennoria.FennoRia
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.shared_core.AutoUpdateMessageStatus
import kotlinx.coroutines.runBlocking

class ShowPeriodicUpdateWorkerViewer(private val tp: FennoRia) {
    private val logger = tp.logger

    fun show() {
        // The !! throws a NullPointerException when getCurrentFragmentAs returns null.
        tp.mainUseCaseProvider.showPeriodicUpdateWorkerViewerDialog(
            tp.getCurrentFragmentAs(Fragment::class.java)!!)

        // 状態表示更新
        runBlocking {
            tp.eventBus.sendAutoUpdateMessage(tp.getString(PublicResourceIds.string.periodic_update_worker_preparing), AutoUpdateMessageStatus.Initial)
        }

        // runBlocking above waits for the send to finish, so the Initial message is posted before
        // the worker is enqueued; 1000 * 3L evaluates to 3000.
        tp.periodicUpdateWorkerProvider.enqueuePeriodicUpdateWorker(tp, logger, 1000 * 3L, false)
    }

}
