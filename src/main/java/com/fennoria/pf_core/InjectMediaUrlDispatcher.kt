/*
 * Resolves a MediaUrlDispatcher from the given component's Koin scope each time it is invoked,
 * forwarding qualifier and parameters; the lookup is deferred until the call.
 */
package com.fennoria.pf_core

import android.content.ComponentCallbacks
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * The opt-in is required because getKoinScope carries Koin's internal-API marker.
 */
@OptIn(KoinInternalApi::class)
private class InjectMediaUrlDispatcher(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : (() -> MediaUrlDispatcher) {
    override operator fun invoke(): MediaUrlDispatcher {
        return callbacks.getKoinScope().get(MediaUrlDispatcher::class, qualifier, parameters)
    }
}
