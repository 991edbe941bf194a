package com.fennoria.periodic_job_api

import android.content.Context

/**
 * Scheduling of the periodic notification job.
 */
interface PeriodicJobProvider {
    /**
     * Starts the interval notification when it is enabled in the settings, else cancels it.
     */
    fun startOrCancelIntervalNotification(context: Context)
}
