/*
 * Supplies CreationExtras for ViewModel creation by trying three sources in order.
 */
package com.fennoria.pf_fediverse.mky_timeline

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val ownerLazy: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // Uses the given producer when there is one; otherwise the owner's default extras if the
        // owner has a default factory, else CreationExtras.Empty. Reading ownerLazy.value here
        // resolves the owner.
        return this.extrasProducer?.invoke()
            ?: (ownerLazy.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
            ?: CreationExtras.Empty
    }
}
