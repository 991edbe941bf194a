@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

/*
 * Resolves an AccountRepository from Koin each time it is invoked, exposed as a () ->
 * AccountRepository function.
 */
package com.fennoria.publish_mky.worker

import com.fennoria.auth_api.AccountRepository

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class AccountRepositoryInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> AccountRepository {
    override fun invoke(): AccountRepository {
        // If the component is a KoinScopeComponent, its own scope is used; otherwise the root
        // scope is. Nothing is cached, so each call performs a fresh lookup.
        val scope = if (thisInject is KoinScopeComponent) thisInject.scope else thisInject.getKoin().scopeRegistry.rootScope
        return scope.get(AccountRepository::class, qualifier, parameters)
    }
}
