/*
 * Function object that returns the fragment it was built with, for lazy owner lookups.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import androidx.fragment.app.Fragment

class FragmentProvider(
        private val thisViewModels: Fragment
):() -> Fragment{
    override fun invoke(): Fragment {
        return this.thisViewModels
    }
}
