/*
 * Triggers a reload of the profile fragment one second after being called.
 */
package com.fennoria.pf_tw_profile_fragment

import kotlinx.coroutines.delay

internal class ProfileEditReloader(private val fragment: TwProfileFragment) {
    suspend fun reloadAfterDelay() {
        // The wait suspends rather than blocks; if the calling coroutine is cancelled during it,
        // the reload does not run.
        delay(1000)

        // 再読込
        fragment.doReload()
    }
}
