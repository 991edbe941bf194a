/*
 * Wraps a Fragment as a zero-argument function that returns that same fragment on every call.
 */
package com.fennoria.pf_mst_timeline_fragment

import androidx.fragment.app.Fragment
import kotlin.jvm.functions.Function0

class FragmentProvider(private val fragment: Fragment)
    : Function0<Fragment> {
    override fun invoke(): Fragment {
        return fragment
    }
}
