/*
 * Acts as a function that fetches an EventLogDataStore from Koin on every call. It does not cache
 * the result, so whether the same instance comes back depends on how the definition is declared.
 * The lookup is scoped the same way as the other injectors.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.fennoria.publish_mst.worker

import com.fennoria.db_api.EventLogDataStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class EventLogDataStoreInjector (
    private val koinHolder: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
): () -> EventLogDataStore {
    override fun invoke(): EventLogDataStore {
        // The holder's own scope is used when it has one; otherwise the root scope from the
        // registry is used.
        val scope = if (koinHolder is KoinScopeComponent) {
            koinHolder.scope
        } else {
            koinHolder.getKoin().scopeRegistry.rootScope
        }
        return scope.get<EventLogDataStore>(
            clazz = EventLogDataStore::class,
            qualifier,
            parameters
        )
    }
}
