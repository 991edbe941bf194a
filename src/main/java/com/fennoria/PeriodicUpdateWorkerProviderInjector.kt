/*
 * Resolves PeriodicUpdateWorkerProvider from the component's Koin scope whenever it is invoked, so
 * the lookup is deferred until first use.
 */
package com.fennoria

import android.content.ComponentCallbacks
import com.fennoria.periodic_job_api.PeriodicUpdateWorkerProvider
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class PeriodicUpdateWorkerProviderInjector(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> PeriodicUpdateWorkerProvider {
    @OptIn(KoinInternalApi::class)
    override fun invoke(): PeriodicUpdateWorkerProvider {
        // Whether each call returns the same instance depends on how the Koin module defines it; a
        // null qualifier picks the default definition.
        return callbacks.getKoinScope()
            .get(PeriodicUpdateWorkerProvider::class, qualifier, parameters)
    }
}
