/*
 * Supplies CreationExtras for a ViewModel. The order is the producer's result, then the owner's
 * default extras, then CreationExtras.Empty.
 */
package com.fennoria.pf_fediverse.mky_profile

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.functions.Function0

class ExtrasGetter2(
    private val extrasProducer: Function0<CreationExtras>?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // ownerDelegate.value is touched only when the producer is absent or yields null, which
        // may initialise the lazy owner.
        return extrasProducer?.invoke()
            ?:(ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
            ?: CreationExtras.Empty
    }
}
