/*
 * Builds a MstInstanceCompatChecker from the first available of the tab account's instance, the
 * main account's instance, or InstanceName.twitter, passing loaded instance info that may be null.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.core_fediverse.MstInstanceCompatChecker
import com.fennoria.core_fediverse.loadMstInstanceInfoAsyncOrNull
import com.fennoria.domain.InstanceName
import com.fennoria.pf_core.PagerFragmentImpl

suspend fun PagerFragmentImpl.newMstInstanceCompatChecker(): MstInstanceCompatChecker {
    val tabAccountInstanceName = pagerFragmentViewModel.paneInfo.tabAccountInstanceName
        ?: accountProvider.mainAccountInstanceName
        ?: InstanceName.twitter

    return MstInstanceCompatChecker(
        logger,
        loadMstInstanceInfoAsyncOrNull(tabAccountInstanceName, logger, false)
    )
}
