package com.fennoria.pf_bsky.timeline

import androidx.fragment.app.T_2
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.internal.Lambda

// Supplies the view model store of the lazily resolved owner
class BsTimelineFragmentViewModelStoreProducer(
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : Lambda<ViewModelStore>(0),
    Function0<ViewModelStore> {
    /**
     * Nothing is cached here; each call asks the owner for its store again.
     */
    override fun invoke(): ViewModelStore = T_2.a(ownerDelegate).viewModelStore
}
