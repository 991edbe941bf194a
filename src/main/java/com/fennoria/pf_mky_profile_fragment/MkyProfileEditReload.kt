/*
 * Waits one second, then asks the profile fragment to reload.
 */
package com.fennoria.pf_mky_profile_fragment

import kotlinx.coroutines.delay

private suspend fun reloadMkyProfileAfterDelay(fragment: MkyProfileFragment) {
  delay(1_000)
  fragment.doReload()
}
