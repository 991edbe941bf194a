/*
 * Looks up a FediverseUserInfoDataStore in Koin whenever the function is called. A holder that is
 * a scope component is searched in its own scope, and any other holder in the root scope. A null
 * qualifier or null parameters simply selects the default definition.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.fennoria.publish_mst.worker

import com.fennoria.db_api.FediverseUserInfoDataStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class FediverseUserInfoDataStoreInjector (
    private val koinHolder: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
): () -> FediverseUserInfoDataStore {
    override fun invoke(): FediverseUserInfoDataStore {
        // The choice is made on every call, so the scope that is searched is always the holder's
        // current one.
        val scope = if (koinHolder is KoinScopeComponent) {
            koinHolder.scope
        } else {
            koinHolder.getKoin().scopeRegistry.rootScope
        }
        return scope.get<FediverseUserInfoDataStore>(
            clazz = FediverseUserInfoDataStore::class,
            qualifier,
            parameters
        )
    }
}
