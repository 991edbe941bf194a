/*
 * Wraps a Koin lookup of FirebaseAnalyticsInstanceProvider in a function object so the dependency
 * is resolved from the component's scope only when invoked.
 */
package com.fennoria

import android.content.ComponentCallbacks
import com.fennoria.main.FirebaseAnalyticsInstanceProvider
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class FirebaseAnalyticsInstanceProviderInjector(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> FirebaseAnalyticsInstanceProvider {
    @OptIn(KoinInternalApi::class)
    override fun invoke(): FirebaseAnalyticsInstanceProvider {
        // The parameters lambda, if given, is evaluated by Koin at lookup time, not when this
        // injector is built.
        return callbacks.getKoinScope()
            .get(FirebaseAnalyticsInstanceProvider::class, qualifier, parameters)
    }
}
