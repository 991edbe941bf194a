package com.fennoria.periodic_job_api

import android.content.Context
import jp.quasatro.util.MyLogger

/**
 * Scheduling of the worker that updates the reply and message tabs in the background.
 */
interface PeriodicUpdateWorkerProvider {
    fun cancelPeriodicUpdateWorker(context: Context, logger: MyLogger)

    /**
     * Enqueues the worker to run after intervalMillis; backoff asks for a longer wait after a
     * failed run.
     */
    fun enqueuePeriodicUpdateWorker(context: Context, logger: MyLogger, intervalMillis: Long, backoff: Boolean)

    fun enqueuePeriodicUpdateWorkerIfNotPresentOrLateEnqueued(context: Context, logger: MyLogger)
}
