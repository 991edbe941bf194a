/*
 * Supplies the CreationExtras used to build a ViewModel. It prefers a producer given by the caller
 * and otherwise falls back to the owner's default extras.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.internal.Lambda

class TimelineFragmentExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : Lambda<CreationExtras>(0), () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // When no producer is given, the code falls through to the owner. The lazy owner is only
        // read in that case.
        val extrasProducerInvoked = extrasProducer?.invoke()
        if (extrasProducerInvoked != null) {
            return extrasProducerInvoked
        }
        val owner = ownerDelegate.value
        // Owners without a default factory get CreationExtras.Empty instead of an error.
        return if (owner is HasDefaultViewModelProviderFactory)
            owner.defaultViewModelCreationExtras
        else
            CreationExtras.Empty
    }
}
