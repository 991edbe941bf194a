/*
 * Wraps one fixed Fragment as a function that returns that same instance on every call.
 */
package com.fennoria.pf_fediverse.mky_timeline

import androidx.fragment.app.Fragment

class FragmentProducer(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment {
        return fragment
    }
}
