/*
 * Resolves a FirebaseAnalyticsCompat when invoked. The lookup uses the component's scope if it is
 * a KoinScopeComponent and falls back to Koin's root scope otherwise, applying the held qualifier
 * and optional parameter supplier.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.common.FirebaseAnalyticsCompat
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class TwitterPublishWorkerFirebaseAnalyticsCompatInjector(private val `$thisInject`: KoinComponent, private val `$qualifier`: Qualifier?, private val `$parameters`: (() -> ParametersHolder)?) : () -> Any? {
  override operator fun invoke(): Any? = ((`$thisInject` as? KoinScopeComponent)?.scope ?: `$thisInject`.getKoin().scopeRegistry.rootScope).get<FirebaseAnalyticsCompat>(FirebaseAnalyticsCompat::class, `$qualifier`, `$parameters`)
   
   }
