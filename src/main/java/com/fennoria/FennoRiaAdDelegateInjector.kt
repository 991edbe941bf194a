/*
 * Provides FennoRiaAdDelegate on demand by resolving it from the Koin scope of the given component
 * each time it is invoked.
 */
package com.fennoria

import android.content.ComponentCallbacks
import com.fennoria.main.FennoRiaAdDelegate
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class FennoRiaAdDelegateInjector(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> FennoRiaAdDelegate {
    @OptIn(KoinInternalApi::class)
    override fun invoke(): FennoRiaAdDelegate {
        // A null qualifier selects the unqualified definition; a missing definition makes Koin
        // throw.
        return callbacks.getKoinScope()
            .get(FennoRiaAdDelegate::class, qualifier, parameters)
    }
}
