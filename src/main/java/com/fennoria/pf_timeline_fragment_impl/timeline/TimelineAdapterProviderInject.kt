/*
 * Looks up a TimelineAdapterProvider in the component's Koin container on every call, forwarding
 * the optional qualifier and parameters; Koin's get throws when no matching definition is
 * registered.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import android.content.ComponentCallbacks
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TimelineAdapterProviderInject(
        private val thisInject: ComponentCallbacks,
        private val qualifier:Qualifier?,
        private val parameters:ParametersDefinition?
):() -> TimelineAdapterProvider{
    override fun invoke(): TimelineAdapterProvider {
        return this.thisInject.getKoin().get(TimelineAdapterProvider::class, qualifier, parameters)
    }
}
