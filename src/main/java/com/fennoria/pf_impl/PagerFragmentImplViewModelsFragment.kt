/*
 * Each invoke returns the fragment given at construction, unchanged.
 */
package com.fennoria.pf_impl

import androidx.fragment.app.Fragment

class PagerFragmentImplViewModelsFragment(private val fragment: Fragment) : Va.a_2<Fragment> {
    override fun invoke(): Fragment {
        return fragment
    }
}
