/*
 * Resolves an EventLogDataStore when invoked. A KoinScopeComponent is resolved from its own scope
 * and any other component from the root scope, with the constructor's qualifier and parameters
 * applied.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.db_api.EventLogDataStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class TwitterPublishWorkerEventLogDataStoreInjector(private val `$thisInject`: KoinComponent, private val `$qualifier`: Qualifier?, private val `$parameters`: (() -> ParametersHolder)?) : () -> Any? {
  override operator fun invoke(): Any? = ((`$thisInject` as? KoinScopeComponent)?.scope ?: `$thisInject`.getKoin().scopeRegistry.rootScope).get<EventLogDataStore>(EventLogDataStore::class, `$qualifier`, `$parameters`)
   
   }
