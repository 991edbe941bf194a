/*
 * Supplies an EventBus on demand for a Koin component. Each call resolves it from the component's
 * own scope when it is a KoinScopeComponent, and otherwise from the root scope, using the stored
 * qualifier and parameters.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.shared_core.EventBus
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class TwitterPublishWorkerEventBusInjector(private val `$thisInject`: KoinComponent, private val `$qualifier`: Qualifier?, private val `$parameters`: (() -> ParametersHolder)?) : () -> Any? {
  override operator fun invoke(): Any? = ((`$thisInject` as? KoinScopeComponent)?.scope ?: `$thisInject`.getKoin().scopeRegistry.rootScope).get<EventBus>(EventBus::class, `$qualifier`, `$parameters`)
   
   }
