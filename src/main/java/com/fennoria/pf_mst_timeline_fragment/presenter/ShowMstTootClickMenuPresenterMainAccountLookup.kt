/*
 * Re-finds a toot through the main account and reopens the click menu for the found copy through
 * showAsync. The function is suspend, so callers must run it in a coroutine, and requireContext
 * needs the fragment to still be attached.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.content.Context
import android.widget.Toast

import com.fennoria.core.presenter.MstStatusLookupDelegate
import com.fennoria.pf_mst_timeline_fragment.R

import mastodon4j.api.entity.Status

// Resolves the toot on the main account's instance and shows the menu for the resolved toot
suspend fun ShowMstTootClickMenuPresenter.lookupAndShowAsMainAccount(status: Status) {
    val context: Context = fragment.requireContext()
    val mainMstAccountIdWIN = fragment.accountProvider.mainAccountIdWIN
    logger.dd("start: $mainMstAccountIdWIN")
    val statusLookupDelegate = MstStatusLookupDelegate(logger, context)
    val foundStatus = statusLookupDelegate.findStatusOnOtherInstance(status, mainMstAccountIdWIN)
    // A null lookup result ends here with a short toast, so no menu is shown.
    if (foundStatus == null) {
        logger.dd("lookup failed")
        Toast.makeText(context, R.string.cannot_resolve_target_toot, Toast.LENGTH_SHORT).show()
        return
    }
    logger.dd("lookup done: ${foundStatus.url}")
    // The found status's own account becomes the acting account, and the found status fills both
    // status arguments of showAsync.
    val virtualAccount = foundStatus.account
    showAsync(foundStatus, foundStatus, virtualAccount)
}
