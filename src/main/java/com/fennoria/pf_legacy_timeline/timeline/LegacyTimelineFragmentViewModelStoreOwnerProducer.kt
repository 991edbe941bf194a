/*
 * Adapts an untyped owner producer into one typed as ViewModelStoreOwner.
 */
package com.fennoria.pf_legacy_timeline.timeline

import androidx.lifecycle.ViewModelStoreOwner

// ownerProducer の結果を ViewModelStoreOwner として返す
class LegacyTimelineFragmentViewModelStoreOwnerProducer(private val ownerProducer:()-> Any):
        () -> ViewModelStoreOwner {
  /**
   * The produced object must implement ViewModelStoreOwner, or the cast throws.
   */
  override fun invoke() = ownerProducer() as ViewModelStoreOwner
}
