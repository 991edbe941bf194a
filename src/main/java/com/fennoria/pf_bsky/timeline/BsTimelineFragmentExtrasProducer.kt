/*
 * Picks creation extras for a view model: a non-null result from the optional producer wins, else
 * the owner behind the lazy delegate gives its default extras if it has a default factory, else
 * empty extras.
 */
package com.fennoria.pf_bsky.timeline

import androidx.fragment.app.T_2
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.internal.Lambda

// Uses the given extras producer first, then the owner's default extras, else empty extras
class BsTimelineFragmentExtrasProducer(
    private val extrasProducer: Function0<CreationExtras>?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : Lambda<CreationExtras>(0),
    Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        val extrasFromProducer = extrasProducer?.invoke()
        // A missing producer and a producer that returns null both fall through to the owner.
        if (extrasFromProducer != null) {
            return extrasFromProducer
        }
        val owner = T_2.a(ownerDelegate)
        return owner.let { if (it is HasDefaultViewModelProviderFactory) it.defaultViewModelCreationExtras else CreationExtras.Empty }
    }
}
