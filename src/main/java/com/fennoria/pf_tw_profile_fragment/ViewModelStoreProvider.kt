/*
 * Supplies the ViewModelStore of an owner that is resolved lazily.
 */
package com.fennoria.pf_tw_profile_fragment

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0

// ③ ラムダを挟んで、Function0<ViewModelStore> として提供する
internal class ViewModelStoreProvider(val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        // Each call reads the owner's current store; the first call also initialises the lazy
        // owner.
        return ownerDelegate.value.viewModelStore
    }
}
