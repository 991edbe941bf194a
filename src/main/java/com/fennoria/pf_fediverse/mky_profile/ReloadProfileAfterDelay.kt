/*
 * Waits one second by suspending rather than blocking, then reloads the fragment.
 */
package com.fennoria.pf_fediverse.mky_profile

import kotlinx.coroutines.delay

private suspend fun reloadProfileAfterDelay(fragment: MkyProfileFragment) {
    delay(1000)
    fragment.doReload()
}
