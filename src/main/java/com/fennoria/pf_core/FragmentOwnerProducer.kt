/*
 * Returns the same fragment on every call, wherever an owner-producing function is expected.
 */
package com.fennoria.pf_core

import androidx.fragment.app.Fragment

private class FragmentOwnerProducer(
    private val fragment: Fragment
) : (() -> Fragment) {
    override operator fun invoke(): Fragment {
        return fragment
    }
}
