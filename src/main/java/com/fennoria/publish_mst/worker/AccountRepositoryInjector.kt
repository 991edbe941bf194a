/*
 * Resolves an AccountRepository from Koin each time it is invoked, so callers hold a supplier
 * rather than an instance. The holder's own scope is used when it has one, otherwise the global
 * root scope; the qualifier and parameters are forwarded unchanged.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.fennoria.publish_mst.worker

import com.fennoria.auth_api.AccountRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class AccountRepositoryInjector (
    private val koinHolder: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
): () -> AccountRepository {
    override fun invoke(): AccountRepository {
        // A KoinScopeComponent resolves within its own scope, so scoped definitions are found; a
        // plain KoinComponent can only reach root definitions.
        val scope = if (koinHolder is KoinScopeComponent) {
            koinHolder.scope
        } else {
            koinHolder.getKoin().scopeRegistry.rootScope
        }
        return scope.get<AccountRepository>(
            clazz = AccountRepository::class,
            qualifier,
            parameters
        )
    }
}
