/*
 * Returns the same fragment instance it was constructed with, every time it is invoked.
 */
package com.fennoria.pf_fediverse.mky_profile

import androidx.fragment.app.Fragment
import kotlin.jvm.functions.Function0

class FragmentGetter2(private val fragment: Fragment) : Function0<Fragment> {
    override fun invoke(): Fragment {
        return fragment
    }
}
