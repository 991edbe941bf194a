/*
 * Provides the owner's ViewModelStore as a function, deferring owner resolution until first use.
 */
package com.fennoria.pf_tw_profile_fragment

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0

// ③ ラムダを挟んで、Function0<ViewModelStore> として提供する
internal class ViewModelStoreSupplier(val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        // The first call forces the lazy owner; later calls reuse that owner and return its store.
        return ownerDelegate.value.viewModelStore
    }
}
