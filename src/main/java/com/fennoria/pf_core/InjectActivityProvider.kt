/*
 * Resolves an ActivityProvider from the given component's Koin scope on every invoke, forwarding
 * the qualifier and parameters; Koin throws when no matching definition exists.
 */
package com.fennoria.pf_core

import android.content.ComponentCallbacks
import com.fennoria.shared_api.ActivityProvider
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * The opt-in covers getKoinScope, which Koin marks as internal API.
 */
@OptIn(KoinInternalApi::class)
private class InjectActivityProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : (() -> ActivityProvider) {
    override operator fun invoke(): ActivityProvider {
        return callbacks.getKoinScope().get(ActivityProvider::class, qualifier, parameters)
    }
}
