/*
 * Supplies the view model factory for a lazily resolved store owner, as a function object that can
 * stand in for a factory producer lambda.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class DefaultViewModelFactoryProvider(
        private val thisViewModels: Fragment,
        private val ownerDelegate:Lazy<ViewModelStoreOwner>
):() -> ViewModelProvider.Factory{
    override fun invoke(): ViewModelProvider.Factory {
        // Reading ownerDelegate forces the lazy owner; if that owner has no default factory, the
        // fragment's own default factory is used instead.
        return ((this.ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory ?: this.thisViewModels.defaultViewModelProviderFactory)
    }
}
