/*
 * Produces the CreationExtras for ViewModel creation as a no-argument function, evaluated afresh
 * on each call.
 */
package com.fennoria.pf_tw_profile_fragment

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.functions.Function0

// ③ ラムダを挟んで、Function0<CreationExtras> として提供する
internal class CreationExtrasSupplier(
    private val extrasProducer: Function0<CreationExtras>?,
    val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // Priority is the explicit producer first, then the owner's default extras, then the empty
        // set; the lazy owner is touched only when no producer was given.
        return extrasProducer?.invoke() ?: (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    }
}
