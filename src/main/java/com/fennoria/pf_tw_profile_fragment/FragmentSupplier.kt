/*
 * Wraps a fixed fragment as a no-argument function returning that same instance on every call.
 */
package com.fennoria.pf_tw_profile_fragment

import androidx.fragment.app.Fragment
import kotlin.jvm.functions.Function0

internal class FragmentSupplier(val fragment: Fragment) : Function0<Fragment> {
    override fun invoke(): Fragment {
        return fragment
    }
}
