/*
 * Supplies a TabDataStore on demand, resolved from Koin through the held ComponentCallbacks.
 */
package com.fennoria.pf_legacy_timeline.timeline

import android.content.ComponentCallbacks
import com.fennoria.db_api.TabDataStore
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Koin から TabDataStore を取得する
class LegacyTimelineFragmentTabDataStoreInjector(private val componentCallbacks:ComponentCallbacks, private val
        qualifier:Qualifier?, private val parameters:(()-> ParametersHolder)?):()-> TabDataStore {
  /**
   * The lookup runs on every call, with the nullable qualifier and parameters passed straight
   * through.
   */
  override fun invoke(): TabDataStore = componentCallbacks.getKoin().get(TabDataStore::class, qualifier,
          parameters)
}
