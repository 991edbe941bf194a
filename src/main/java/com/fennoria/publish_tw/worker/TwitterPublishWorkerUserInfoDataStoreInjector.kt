/*
 * Looks up a UserInfoDataStore on each invocation. The lookup uses the scope of a
 * KoinScopeComponent or else Koin's root scope, passing through the stored qualifier and the
 * optional parameter supplier.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.db_api.UserInfoDataStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class TwitterPublishWorkerUserInfoDataStoreInjector(private val `$thisInject`: KoinComponent, private val `$qualifier`: Qualifier?, private val `$parameters`: (() -> ParametersHolder)?) : () -> Any? {
  override operator fun invoke(): Any? = ((`$thisInject` as? KoinScopeComponent)?.scope ?: `$thisInject`.getKoin().scopeRegistry.rootScope).get<UserInfoDataStore>(UserInfoDataStore::class, `$qualifier`, `$parameters`)
   
   }
