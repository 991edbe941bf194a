/*
 * Returns the ViewModelStore belonging to a lazily resolved ViewModelStoreOwner.
 */
package com.fennoria.pf_legacy_timeline.timeline

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

// owner の ViewModelStore を返す
class LegacyTimelineFragmentViewModelStoreProducer2(private val ownerDelegate:Lazy<ViewModelStoreOwner>):
        () -> ViewModelStore {
  /**
   * Owner creation is deferred until this store is first requested.
   */
  override fun invoke() = ownerDelegate.value.viewModelStore
}
