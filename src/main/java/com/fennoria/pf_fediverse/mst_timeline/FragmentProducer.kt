/*
 * Wraps one fragment as a zero-argument function that returns that same instance on every call.
 */
package com.fennoria.pf_fediverse.mst_timeline

import androidx.fragment.app.Fragment
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class FragmentProducer(private final val fragment: Fragment) : Lambda<Fragment>(0), Function0<Fragment> {
    override fun invoke(): Fragment {
        return this.fragment
    }
}
