/*
 * Looks up a SharedUtilProvider for the Bluesky post worker on every invoke() call, from the
 * component, qualifier and parameters set in the constructor. The class keeps no result, so every
 * call repeats the lookup.
 */
package com.fennoria.compose_bsky.worker;

import Va.a_2;

import com.fennoria.shared_api.SharedUtilProvider;

import kotlin.jvm.internal.S_2;

import nc.b_2;

// Koin の inject() による SharedUtilProvider の遅延取得 (スコープを持つ場合はそのスコープ、なければルートスコープから取得)
public final class BlueskyPostWorkerSharedUtilProviderInjector implements a_2 {
    final nc.a_2 koinComponent;
    final wc.a_2 qualifier;
    final a_2 parameters;

    @Override
    public final Object invoke() {
        nc.a_2 component = this.koinComponent;
        // A component that does not implement b_2 yields null, so the lookup uses getKoin().
        b_2 scopeComponent = component instanceof b_2 ? (b_2) component : null;
        return (scopeComponent != null ? scopeComponent.getScope() : this.koinComponent.getKoin().d().b()).c(S_2.b(SharedUtilProvider.class), this.qualifier, this.parameters);
    }

    public BlueskyPostWorkerSharedUtilProviderInjector(nc.a_2 koinComponent, wc.a_2 qualifier, a_2 parameters) {
        this.koinComponent = koinComponent;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }
}
