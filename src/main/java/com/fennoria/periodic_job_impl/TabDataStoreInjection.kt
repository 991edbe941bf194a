/*
 * Resolves a TabDataStore from Koin each time it is invoked. It uses the component's scope when it
 * is a KoinScopeComponent, or else the root scope of its Koin instance, with the given qualifier
 * and parameters.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.fennoria.periodic_job_impl

import com.fennoria.db_api.TabDataStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class TabDataStoreInjection(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : kotlin.Function0<Any?> {
    override fun invoke(): Any? {
        return (if (thisInject is KoinScopeComponent) thisInject.scope else thisInject.getKoin().scopeRegistry.rootScope).get<TabDataStore>(TabDataStore::class, qualifier, parameters)
    }
}
