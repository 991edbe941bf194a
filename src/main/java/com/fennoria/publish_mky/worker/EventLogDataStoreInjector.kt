@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

/*
 * Resolves an EventLogDataStore from Koin each time it is invoked, exposed as a () ->
 * EventLogDataStore function.
 */
package com.fennoria.publish_mky.worker

import com.fennoria.db_api.EventLogDataStore

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class EventLogDataStoreInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> EventLogDataStore {
    override fun invoke(): EventLogDataStore {
        // If the component is a KoinScopeComponent, its own scope is used; otherwise the root
        // scope is. Parameters are forwarded so parameterised definitions still work.
        val scope = if (thisInject is KoinScopeComponent) thisInject.scope else thisInject.getKoin().scopeRegistry.rootScope
        return scope.get(EventLogDataStore::class, qualifier, parameters)
    }
}
