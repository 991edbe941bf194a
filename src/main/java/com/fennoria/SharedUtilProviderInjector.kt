/*
 * Acts as a function that looks up SharedUtilProvider in the Koin scope of the given Android
 * component, doing a fresh lookup on every invoke.
 */
package com.fennoria

import android.content.ComponentCallbacks
import com.fennoria.shared_api.SharedUtilProvider
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class SharedUtilProviderInjector(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> SharedUtilProvider {
    @OptIn(KoinInternalApi::class)
    override fun invoke(): SharedUtilProvider {
        // A null qualifier or parameters makes Koin use the default definition with no parameters.
        return callbacks.getKoinScope()
            .get(SharedUtilProvider::class, qualifier, parameters)
    }
}
