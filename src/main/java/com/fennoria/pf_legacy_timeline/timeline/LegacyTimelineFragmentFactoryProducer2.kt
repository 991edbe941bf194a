/*
 * Supplies a ViewModelProvider.Factory. The default factory of the lazily resolved owner is
 * preferred, and the fragment's default factory is the fallback.
 */
package com.fennoria.pf_legacy_timeline.timeline

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

// owner の既定 Factory、なければ Fragment の既定 Factory を返す
class LegacyTimelineFragmentFactoryProducer2(private val
        fragment:Fragment, private val ownerDelegate:Lazy<ViewModelStoreOwner>):
        () -> ViewModelProvider.Factory {
  override fun invoke(): ViewModelProvider.Factory {
    val owner: ViewModelStoreOwner = ownerDelegate.value
    // The fragment's factory is used only when the owner lacks HasDefaultViewModelProviderFactory.
    return ((owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory) ?:
            fragment.defaultViewModelProviderFactory
  }
}
