package com.fennoria.periodic_job_impl

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.fennoria.core.NotificationConfig
import jp.quasatro.util.MyLogger
import java.util.concurrent.TimeUnit

/**
 * Schedules the periodic update worker: one run after the interval, which enqueues the next one
 * itself while the periodic update is on (PeriodicUpdateWorker.doWork).
 */
class PeriodicJobUseCase(private val logger: MyLogger, private val context: Context) {

    private val workManager: WorkManager
        get() = WorkManager.getInstance(context)

    /**
     * Starts the worker when the periodic update (interval notification) is on in the settings,
     * else cancels it.
     */
    fun startOrCancelIntervalNotification() {
        val config = NotificationConfig()
        if (config.usePeriodicUpdater) {
            enqueuePeriodicUpdateWorker(config.notificationIntervalMillis)
        } else {
            cancelPeriodicUpdateWorker()
        }
    }

    /**
     * Replaces the enqueued run with one after intervalMillis (twice as long with backoff).
     */
    fun enqueuePeriodicUpdateWorker(intervalMillis: Long, backoff: Boolean = false) {
        val delay = if (backoff) intervalMillis * 2 else intervalMillis
        logger.dd { "enqueue: delay[${delay / 1000}sec] backoff[$backoff]" }

        val request = OneTimeWorkRequestBuilder<PeriodicUpdateWorker>()
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .addTag(WORK_NAME)
            .build()
        workManager.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    fun cancelPeriodicUpdateWorker() {
        logger.dd { "cancel" }
        workManager.cancelUniqueWork(WORK_NAME)
    }

    /**
     * While the periodic update is on: enqueues the worker when none waits, or when the waiting
     * one is late by more than an interval (its run was lost, e.g. by a stopped process).
     */
    fun enqueuePeriodicUpdateWorkerIfNotPresentOrLateEnqueued() {
        val config = NotificationConfig()
        if (!config.usePeriodicUpdater) {
            logger.dd { "periodic update is off" }
            return
        }

        val intervalMillis = config.notificationIntervalMillis
        val waiting = workManager.getWorkInfosForUniqueWork(WORK_NAME).get()
            .filter { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING }
        val now = System.currentTimeMillis()
        val late = waiting.isNotEmpty() && waiting.all {
            it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis + intervalMillis < now
        }
        if (waiting.isEmpty() || late) {
            logger.dd { "enqueue: present[${waiting.isNotEmpty()}] late[$late]" }
            enqueuePeriodicUpdateWorker(intervalMillis)
        }
    }

    companion object {
        const val WORK_NAME = "PeriodicUpdateWorker"
    }
}
