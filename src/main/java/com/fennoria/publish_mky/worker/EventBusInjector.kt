@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

/*
 * Resolves an EventBus from Koin on each call, wrapped as a plain () -> EventBus function object.
 */
package com.fennoria.publish_mky.worker

import com.fennoria.shared_core.EventBus

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class EventBusInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> EventBus {
    override fun invoke(): EventBus {
        // A KoinScopeComponent resolves from its own scope; any other component falls back to
        // Koin's root scope, with the optional qualifier and parameters passed through.
        val scope = if (thisInject is KoinScopeComponent) thisInject.scope else thisInject.getKoin().scopeRegistry.rootScope
        return scope.get(EventBus::class, qualifier, parameters)
    }
}
