/*
 * Each call to invoke looks up a TimelineAdapterProvider in the Koin scope tied to the given
 * component, passing along the optional qualifier and parameters.
 */
package com.fennoria.pf_tw.timeline2

import android.content.ComponentCallbacks
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class Tw2TimelineFragmentInject(private val callbacks: ComponentCallbacks, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : Function0<Any?> {
    override fun invoke(): Any? {
        return callbacks.getKoinScope().get(TimelineAdapterProvider::class, qualifier, parameters)
    }
}
