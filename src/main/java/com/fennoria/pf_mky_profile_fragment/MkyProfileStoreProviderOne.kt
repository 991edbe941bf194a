/*
 * Returns the ViewModelStore of the lazily supplied owner, resolving the owner on first access.
 */
package com.fennoria.pf_mky_profile_fragment

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

private class MkyProfileStoreProviderOne(val owner: Lazy<ViewModelStoreOwner>) : () -> ViewModelStore {
  override fun invoke(): ViewModelStore {
    return owner.value.viewModelStore
  }
}
