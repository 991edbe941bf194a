/*
 * Function value that always returns the fragment it was built with.
 */
package com.fennoria.pf_mky_profile_fragment

import androidx.fragment.app.Fragment

private class MkyProfileFragmentProviderTwo(val fragment: Fragment) : () -> Fragment {
  override fun invoke(): Fragment {
    return fragment
  }
}
