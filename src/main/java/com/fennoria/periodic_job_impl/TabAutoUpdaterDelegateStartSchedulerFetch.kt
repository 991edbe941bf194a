/*
 * Assigns the next fetcher number from a counter the caller shares, logs the pane and account
 * being fetched, and then runs doFetch under that number.
 */
package com.fennoria.periodic_job_impl

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import kotlin.jvm.internal.Ref

suspend fun TabAutoUpdaterDelegate.startSchedulerFetch(
    fetcherNo: Ref.IntRef,
    accountIdWIN: AccountIdWIN,
    paneInfo: PaneInfo
) {
    // The number is read before the increment, so with the counter at 3 this fetch is #3 and the
    // next caller gets #4.
    val thisFetcherNo = fetcherNo.element
    fetcherNo.element++
    logger.dd {
        "[fetcher#$thisFetcherNo] *** fetch for ${paneInfo.toString(context)} ($accountIdWIN) ***"
    }
    doFetch(thisFetcherNo, accountIdWIN, paneInfo)
}
