/*
 * Same pattern: starts refresh progress, waits 300 ms, logging both ends.
 */
package com.fennoria.pf_bsky.profile

import kotlinx.coroutines.delay

suspend fun BsProfileFragmentViewModel.loadProfileInDelay() {
    // プログレス表示
    startRefreshing()

    logger.dd { "delay start" }
    delay(300)

    logger.dd { "delay done" }
}
