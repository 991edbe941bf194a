/*
 * Resolves a MainUseCaseProvider from the Koin scope of the given component on every invoke,
 * forwarding qualifier and parameters; the lookup happens at call time, not at construction.
 */
package com.fennoria.pf_core

import android.content.ComponentCallbacks
import com.fennoria.main_usecase_api.MainUseCaseProvider
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * getKoinScope is marked as Koin internal API, hence the opt-in.
 */
@OptIn(KoinInternalApi::class)
private class InjectMainUseCaseProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : (() -> MainUseCaseProvider) {
    override operator fun invoke(): MainUseCaseProvider {
        return callbacks.getKoinScope().get(MainUseCaseProvider::class, qualifier, parameters)
    }
}
