/*
 * Supplies ViewModel CreationExtras on demand, picking one source each time it is invoked.
 */
package com.fennoria.pf_tw_profile_fragment

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.functions.Function0

// ③ ラムダを挟んで、Function0<CreationExtras> として提供する
internal class CreationExtrasProvider(
    private val extrasProducer: Function0<CreationExtras>?,
    val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // A given producer always wins; only without one is the lazy owner resolved, and an owner
        // without default factory support falls back to CreationExtras.Empty.
        return extrasProducer?.invoke() ?: (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    }
}
