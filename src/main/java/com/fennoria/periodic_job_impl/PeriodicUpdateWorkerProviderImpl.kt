/*
 * Exposes the periodic update scheduling API by forwarding each call to a new PeriodicJobUseCase
 * built from the caller's logger and context. The provider keeps no state of its own, so each call
 * is independent of earlier ones.
 */
package com.fennoria.periodic_job_impl

import android.content.Context
import com.fennoria.periodic_job_api.PeriodicUpdateWorkerProvider
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent

@Suppress("unused")
class PeriodicUpdateWorkerProviderImpl : PeriodicUpdateWorkerProvider, KoinComponent {
    override fun cancelPeriodicUpdateWorker(context: Context, logger: MyLogger) {
        PeriodicJobUseCase(logger, context).cancelPeriodicUpdateWorker()
    }

    /**
     * The backoff flag is passed through unchanged, whereas the worker's own re-schedule uses the
     * one-argument form.
     */
    override fun enqueuePeriodicUpdateWorker(context: Context, logger: MyLogger, intervalMillis: Long, backoff: Boolean) {
        PeriodicJobUseCase(logger, context).enqueuePeriodicUpdateWorker(intervalMillis, backoff)
    }

    override fun enqueuePeriodicUpdateWorkerIfNotPresentOrLateEnqueued(context: Context, logger: MyLogger) {
        PeriodicJobUseCase(logger, context).enqueuePeriodicUpdateWorkerIfNotPresentOrLateEnqueued()
    }
}
