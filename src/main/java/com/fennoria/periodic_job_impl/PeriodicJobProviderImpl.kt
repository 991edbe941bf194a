/*
 * Implements PeriodicJobProvider by building a PeriodicJobUseCase for each call, with a tagged
 * logger and the given context, and delegating to it.
 */
package com.fennoria.periodic_job_impl

import android.content.Context
import com.fennoria.periodic_job_api.PeriodicJobProvider
import jp.quasatro.util.MyLogger

class PeriodicJobProviderImpl : PeriodicJobProvider {
    override fun startOrCancelIntervalNotification(context: Context) {
        PeriodicJobUseCase(MyLogger("[PeriodicJobProvider] "), context).startOrCancelIntervalNotification()
    }
}
