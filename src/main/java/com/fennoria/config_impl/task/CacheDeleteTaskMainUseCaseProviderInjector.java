/*
 * Supplies the lazily resolved MainUseCaseProvider for CacheDeleteTask. When invoked, it takes the
 * stored KoinComponent's Koin instance and runs a chain of calls on it. The last call receives the
 * Kotlin class of MainUseCaseProvider, the stored qualifier and the parameter factory, and its
 * result is returned.
 */
package com.fennoria.config_impl.task;

import com.fennoria.main_usecase_api.MainUseCaseProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.KoinComponent;
import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.qualifier.Qualifier;

public final class CacheDeleteTaskMainUseCaseProviderInjector extends Lambda implements Function0<MainUseCaseProvider> {
    public final KoinComponent $this_inject;
    public final Qualifier $qualifier;
    public final Function0<DefinitionParameters> $parameters;

    public CacheDeleteTaskMainUseCaseProviderInjector(KoinComponent koinComponent, Qualifier qualifier,
                                                      Function0<DefinitionParameters> function0) {
        // Arity 0 matches Function0: invoke takes no arguments.
        super(0);
        this.$this_inject = koinComponent;
        this.$qualifier = qualifier;
        this.$parameters = function0;
    }

    /**
     * Each call resolves again; caching is left to the Lazy that wraps this object.
     */
    public final MainUseCaseProvider invoke() {
        KoinComponent koinComponent = this.$this_inject;
        return koinComponent
                .getKoin()
                .e()
                .i()
                .e(
                        Reflection.getOrCreateKotlinClass(MainUseCaseProvider.class),
                        this.$qualifier,
                        this.$parameters
                );
    }
}
