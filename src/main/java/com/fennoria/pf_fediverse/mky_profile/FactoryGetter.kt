/*
 * Supplies the ViewModelProvider.Factory. It prefers the owner's default factory and falls back to
 * the fragment's own default factory.
 */
package com.fennoria.pf_fediverse.mky_profile

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0

class FactoryGetter(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        // Reading value initialises the lazy owner on the first call. The local name shadows the
        // field.
        val ownerDelegate = ownerDelegate.value
        val factory = (ownerDelegate as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory
        return factory
    }
}
