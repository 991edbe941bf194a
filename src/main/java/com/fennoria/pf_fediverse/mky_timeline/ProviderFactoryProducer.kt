/*
 * Supplies a ViewModelProvider.Factory on demand, resolving the lazy owner at call time rather
 * than at construction.
 */
package com.fennoria.pf_fediverse.mky_timeline

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class ProviderFactoryProducer(private val fragment: Fragment, private val owner: Lazy<ViewModelStoreOwner>) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // ownerがデフォルトのFactoryを持っていればそれを、なければFragmentのものを使う
        val ownerValue = this.owner.value
        return if (ownerValue is HasDefaultViewModelProviderFactory)
            ownerValue.defaultViewModelProviderFactory
        else
            fragment.defaultViewModelProviderFactory
    }
}
