/*
 * Chooses the ViewModelProvider.Factory for a ViewModel. It uses the lazily resolved owner's
 * default factory when the owner offers one, and the fragment's own default factory otherwise.
 */
package com.fennoria.pf_mst_timeline_fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0

class ViewModelFactoryProvider(private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>)
    : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        val owner = ownerDelegate.value

        return if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelProviderFactory
        } else {
            // Owners that lack HasDefaultViewModelProviderFactory produce null here, and the elvis
            // operator then routes them to the fragment's factory.
            null
        } ?: fragment.defaultViewModelProviderFactory
    }
}
