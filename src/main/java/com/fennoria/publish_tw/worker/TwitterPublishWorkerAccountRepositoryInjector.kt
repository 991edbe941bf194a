/*
 * Resolves an AccountRepository when called. The lookup goes to the component's own scope if it
 * has one as a KoinScopeComponent, otherwise to the root scope, with the given qualifier and
 * parameters.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.auth_api.AccountRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class TwitterPublishWorkerAccountRepositoryInjector(private val `$thisInject`: KoinComponent, private val `$qualifier`: Qualifier?, private val `$parameters`: (() -> ParametersHolder)?) : () -> Any? {
  override operator fun invoke(): Any? = ((`$thisInject` as? KoinScopeComponent)?.scope ?: `$thisInject`.getKoin().scopeRegistry.rootScope).get<AccountRepository>(AccountRepository::class, `$qualifier`, `$parameters`)
   
   }
