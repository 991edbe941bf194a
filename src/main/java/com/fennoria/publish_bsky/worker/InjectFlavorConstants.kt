/*
 * Resolves FlavorConstants from Koin on each call, through the same lookup as the
 * EventLogDataStore injector. The file-level opt-in covers the internal scopeRegistry used for
 * non-scoped holders.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.fennoria.publish_bsky.worker

import com.fennoria.auth_api.FlavorConstants
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class InjectFlavorConstants (
    private val koinHolder: KoinComponent,
    private val qualifier: Qualifier? = null,
    private val parameters: ParametersDefinition? = null
) : () -> FlavorConstants {
    override fun invoke(): FlavorConstants {
        // Scope components resolve from their own scope, everything else from the root scope
        val koinScope = if (koinHolder is KoinScopeComponent) koinHolder.scope else koinHolder.getKoin().scopeRegistry.rootScope
        // A missing definition for this qualifier makes Koin throw at call time, not at
        // construction.
        return koinScope.get(qualifier, parameters)
    }
}
