/*
 * Supplies the ViewModelProvider.Factory for ViewModel creation, preferring the owner's default
 * factory over the fragment's.
 */
package com.fennoria.pf_tw_profile_fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0

// ③ ラムダを挟んで、Function0<ViewModelProvider.Factory> として提供する
internal class DefaultFactoryProvider(
    val fragment: Fragment,
    val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        // Reading ownerDelegate.value resolves the lazy owner here; an owner not implementing
        // HasDefaultViewModelProviderFactory makes this fall back to the fragment's own default
        // factory.
        return (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory
    }
}
