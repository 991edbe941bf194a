/*
 * Zero-argument function that returns the fragment it was constructed with, on every call.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import androidx.fragment.app.Fragment
import kotlin.jvm.internal.Lambda

class TimelineFragmentHostProducer(private val fragment: Fragment) : Lambda<Fragment>(0), () -> Fragment {
    override fun invoke(): Fragment {
        return fragment
    }
}
