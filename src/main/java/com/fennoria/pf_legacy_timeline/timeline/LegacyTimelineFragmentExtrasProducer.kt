/*
 * Produces the CreationExtras used to create a ViewModel. A caller-supplied producer is preferred,
 * and the owner's own defaults are the fallback.
 */
package com.fennoria.pf_legacy_timeline.timeline

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

// extrasProducer の結果、なければ owner の既定 CreationExtras を返す
class LegacyTimelineFragmentExtrasProducer(private val
        extrasProducer:(()-> CreationExtras?)?, private val ownerDelegate:Lazy<ViewModelStoreOwner>):
        () -> CreationExtras {
  override fun invoke(): CreationExtras {
    if (extrasProducer != null) {
      val it: CreationExtras? = extrasProducer.invoke()
      // Only a non-null result from extrasProducer wins; a null result falls through to the
      // owner-based fallback.
      if (it != null) return it
    }
    // The lazy owner is forced only when no producer was given or it returned null.
    val owner: ViewModelStoreOwner = ownerDelegate.value
    // An owner without default-factory support yields CreationExtras.Empty.
    return ((owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras) ?:
            CreationExtras.Empty
  }
}
