/*
 * Picks the ViewModelProvider.Factory. It uses the owner's default factory when the owner in
 * ownerDelegate has one, and otherwise the fragment's own default factory. Reading
 * ownerDelegate.value resolves the lazy owner if it is not yet resolved.
 */
package com.fennoria.pf_fediverse.mst_timeline

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class ViewModelFactoryProducer(private val fragment: Fragment, private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Lambda<ViewModelProvider.Factory>(0), Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        (ownerDelegate.value.let { if (it is HasDefaultViewModelProviderFactory) it else null })
            ?.let { it.defaultViewModelProviderFactory }
            ?.let { return it }
        // This is reached only when the owner lacks a default factory.
        return fragment.defaultViewModelProviderFactory
    }
}
