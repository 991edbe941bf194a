/*
 * Picks the ViewModelProvider.Factory used to create a view model for a fragment.
 */
package com.fennoria.pf_mky_profile_fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

private class MkyProfileFactoryProviderOne(val fragment: Fragment, val owner: Lazy<ViewModelStoreOwner>) :
  () -> ViewModelProvider.Factory {
  override fun invoke(): ViewModelProvider.Factory {
    // The owner's default factory is used when the owner has one; otherwise the fragment's own
    // default factory is used.
    return (owner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
      ?: fragment.defaultViewModelProviderFactory
  }
}
