/*
 * Supplies a TimelineAdapterProvider lazily; each call resolves it from the Koin container of the
 * held ComponentCallbacks.
 */
package com.fennoria.pf_legacy_timeline.timeline

import android.content.ComponentCallbacks
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Koin から TimelineAdapterProvider を取得する
class LegacyTimelineFragmentTimelineAdapterProviderInjector(private val componentCallbacks:ComponentCallbacks, private val
        qualifier:Qualifier?, private val parameters:(()-> ParametersHolder)?):()-> TimelineAdapterProvider {
  /**
   * The optional qualifier and parameters producer go unchanged to Koin, which decides whether a
   * shared or new instance is returned.
   */
  override fun invoke(): TimelineAdapterProvider = componentCallbacks.getKoin().get(TimelineAdapterProvider::class, qualifier,
          parameters)
}
