/*
 * Returns the hosting activity's default ViewModel provider factory on each call; requireActivity
 * throws when the fragment is not attached.
 */
package com.fennoria.pf_impl

import androidx.fragment.app.Fragment
import androidx.lifecycle.a0_2

class PagerFragmentImplActivityViewModelsFactory(private val fragment: Fragment) : Va.a_2<a0_2.c_2> {
    override fun invoke(): a0_2.c_2 {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
