/*
 * Supplies the CreationExtras used when creating a view model, as a function value.
 */
package com.fennoria.pf_mky_profile_fragment

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

private class MkyProfileExtrasProviderOne(
  val extrasProducer: (() -> CreationExtras)?,
  val owner: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
  override fun invoke(): CreationExtras {
    // A given producer wins; otherwise the lazy owner is resolved and its default extras are used
    // if it has a default factory, else Empty.
    return extrasProducer?.invoke()
      ?: (owner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
      ?: CreationExtras.Empty
  }
}
