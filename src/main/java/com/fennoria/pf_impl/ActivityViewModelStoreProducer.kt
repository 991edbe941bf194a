/*
 * Hands out the host activity's ViewModelStore, so view models created with it are shared at
 * activity scope.
 */
package com.fennoria.pf_impl

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProducer(private val fragment: Fragment) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
