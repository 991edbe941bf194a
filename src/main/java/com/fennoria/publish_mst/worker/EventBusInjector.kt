/*
 * Supplies an EventBus on demand by looking it up in Koin at call time. The lookup uses the
 * holder's own scope when it is a scope component, or else the root scope, passing on the optional
 * qualifier and parameters.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.fennoria.publish_mst.worker

import com.fennoria.shared_core.EventBus
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class EventBusInjector (
    private val koinHolder: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
): () -> EventBus {
    override fun invoke(): EventBus {
        // A plain KoinComponent has no scope of its own, so the lookup falls back to the root
        // scope.
        val scope = if (koinHolder is KoinScopeComponent) {
            koinHolder.scope
        } else {
            koinHolder.getKoin().scopeRegistry.rootScope
        }
        return scope.get<EventBus>(
            clazz = EventBus::class,
            qualifier,
            parameters
        )
    }
}
