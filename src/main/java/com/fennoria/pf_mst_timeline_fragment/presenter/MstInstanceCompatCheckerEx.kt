/*
 * Builds a MstInstanceCompatChecker for a pager fragment. The instance name is taken from the
 * tab's account, falling back to the main account and then to InstanceName.twitter. The info for
 * that instance is loaded and may be null.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.domain.InstanceName
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.shared_core.MstInstanceCompatChecker
import com.fennoria.shared_core.loadMstInstanceInfoAsyncOrNull

suspend fun newMstInstanceCompatChecker(impl: PagerFragmentImpl): MstInstanceCompatChecker {
    val instanceName: InstanceName = impl.pagerFragmentViewModel.paneInfo.tabAccountInstanceName
        ?: impl.accountProvider.mainAccountInstanceName
        ?: InstanceName.twitter
    // A null instance info is still passed to the checker rather than aborting.
    val instance = loadMstInstanceInfoAsyncOrNull(
        instanceName,
        impl.logger,
        false
    )
    return MstInstanceCompatChecker(
        impl.logger,
        instance
    )
}
