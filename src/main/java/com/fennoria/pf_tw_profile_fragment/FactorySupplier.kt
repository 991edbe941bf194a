/*
 * Provides the ViewModelProvider.Factory as a function, using the owner's default factory when it
 * has one and the fragment's otherwise.
 */
package com.fennoria.pf_tw_profile_fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0

// ③ ラムダを挟んで、Function0<ViewModelProvider.Factory> として提供する
internal class FactorySupplier(
    val fragment: Fragment,
    val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        // Forces the lazy owner on each call; if that owner offers no default factory, the
        // fragment's default factory is returned instead.
        return (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory
    }
}
