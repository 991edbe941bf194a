/*
 * Supplies a FediverseRelationAsyncFetcher lazily by resolving it from the Koin container that is
 * reachable through the held ComponentCallbacks.
 */
package com.fennoria.pf_legacy_timeline.timeline

import android.content.ComponentCallbacks
import com.fennoria.main_usecase_api.FediverseRelationAsyncFetcher
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Koin から FediverseRelationAsyncFetcher を取得する
class LegacyTimelineFragmentFediverseRelationAsyncFetcherInjector(private val componentCallbacks:ComponentCallbacks, private val
        qualifier:Qualifier?, private val parameters:(()-> ParametersHolder)?):()-> FediverseRelationAsyncFetcher {
  /**
   * Each invoke performs a new lookup and forwards the optional qualifier and parameters producer;
   * instance reuse depends on the Koin registration.
   */
  override fun invoke(): FediverseRelationAsyncFetcher = componentCallbacks.getKoin().get(FediverseRelationAsyncFetcher::class,
          qualifier, parameters)
}
