@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

/*
 * Resolves a FediverseUserInfoDataStore from Koin each time it is invoked, exposed as a () ->
 * FediverseUserInfoDataStore function.
 */
package com.fennoria.publish_mky.worker

import com.fennoria.db_api.FediverseUserInfoDataStore

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class FediverseUserInfoDataStoreInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> FediverseUserInfoDataStore {
    override fun invoke(): FediverseUserInfoDataStore {
        // If the component is a KoinScopeComponent, its scope is used; otherwise the root scope
        // is. A null qualifier selects the unqualified definition.
        val scope = if (thisInject is KoinScopeComponent) thisInject.scope else thisInject.getKoin().scopeRegistry.rootScope
        return scope.get(FediverseUserInfoDataStore::class, qualifier, parameters)
    }
}
