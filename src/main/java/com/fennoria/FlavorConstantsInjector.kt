/*
 * Invoking this function object fetches FlavorConstants from the Koin scope tied to the given
 * component, using the stored qualifier and parameters.
 */
package com.fennoria

import android.content.ComponentCallbacks
import com.fennoria.auth_api.FlavorConstants
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class FlavorConstantsInjector(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> FlavorConstants {
    @OptIn(KoinInternalApi::class)
    override fun invoke(): FlavorConstants {
        // Koin throws if no matching definition is registered in that scope.
        return callbacks.getKoinScope()
            .get(FlavorConstants::class, qualifier, parameters)
    }
}
