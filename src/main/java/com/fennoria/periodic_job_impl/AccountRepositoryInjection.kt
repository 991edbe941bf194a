/*
 * Resolves an AccountRepository from Koin each time it is invoked, as a zero-argument function. It
 * looks in the component's own scope when it is a KoinScopeComponent, otherwise in the root scope
 * of its Koin instance, passing the qualifier and parameters through.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.fennoria.periodic_job_impl

import com.fennoria.auth_api.AccountRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AccountRepositoryInjection(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : kotlin.Function0<Any?> {
    override fun invoke(): Any? {
        return (if (thisInject is KoinScopeComponent) thisInject.scope else thisInject.getKoin().scopeRegistry.rootScope).get<AccountRepository>(AccountRepository::class, qualifier, parameters)
    }
}
