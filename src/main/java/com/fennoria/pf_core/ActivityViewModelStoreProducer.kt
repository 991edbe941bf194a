/*
 * Produces the host activity's view model store on each call; requireActivity throws while the
 * fragment is detached.
 */
package com.fennoria.pf_core

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

private class ActivityViewModelStoreProducer(
    private val fragment: Fragment
) : (() -> ViewModelStore) {
    override fun invoke() = fragment.requireActivity().viewModelStore
}
