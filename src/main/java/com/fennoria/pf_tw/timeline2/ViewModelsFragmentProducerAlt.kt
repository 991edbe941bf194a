/*
 * Hands back the same fragment instance it was built with, each call.
 */
package com.fennoria.pf_tw.timeline2

import androidx.fragment.app.Fragment

class ViewModelsFragmentProducerAlt(private val fragment: Fragment) : Function0<Fragment> {
    override fun invoke(): Fragment = fragment
}
