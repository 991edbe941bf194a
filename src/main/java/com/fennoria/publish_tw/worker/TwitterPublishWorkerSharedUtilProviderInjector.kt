/*
 * Fetches a SharedUtilProvider from Koin each time it is invoked. A KoinScopeComponent resolves it
 * from its own scope, while any other KoinComponent uses the root scope; the qualifier and
 * parameters come from the constructor.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.shared_api.SharedUtilProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class TwitterPublishWorkerSharedUtilProviderInjector(private val `$thisInject`: KoinComponent, private val `$qualifier`: Qualifier?, private val `$parameters`: (() -> ParametersHolder)?) : () -> Any? {
  override operator fun invoke(): Any? = ((`$thisInject` as? KoinScopeComponent)?.scope ?: `$thisInject`.getKoin().scopeRegistry.rootScope).get<SharedUtilProvider>(SharedUtilProvider::class, `$qualifier`, `$parameters`)
   
   }
