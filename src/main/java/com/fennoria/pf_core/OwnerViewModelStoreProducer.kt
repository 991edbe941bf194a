/*
 * Reads the view model store of the lazy owner, resolving that owner only on the first invoke.
 */
package com.fennoria.pf_core

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

private class OwnerViewModelStoreProducer(
    private val owner: Lazy<ViewModelStoreOwner>
) : (() -> ViewModelStore) {
    override fun invoke() = owner.value.viewModelStore
}
