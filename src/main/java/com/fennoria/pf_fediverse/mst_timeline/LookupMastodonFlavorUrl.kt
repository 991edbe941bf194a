/*
 * Builds a remote account handle from the URL's name and host, looks that user up through the
 * tab's account and opens their timeline in the app if found, otherwise falls back to opening the
 * original URL in an external browser.
 */
package com.fennoria.pf_fediverse.mst_timeline

import android.net.Uri
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.domain.InstanceName
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_core.presenter.MstUserLookupDelegate

/**
 * Opens the account in the app when another instance resolves it. Otherwise it opens url in the
 * external browser.
 */
suspend fun openMastodonAccountUrl(accountName: String, uri: Uri, f: PagerFragmentImpl, url: String) = with(f) {
    val acct = "@$accountName@${uri.host}"
    logger.dd("target user acct[$acct]")
    val mstUserLookupDelegate = MstUserLookupDelegate(logger, requireContext())
    val user = mstUserLookupDelegate.findUserOnOtherInstance(acct, tabAccountIdWIN)
    if (user != null) {
        logger.dd("検索して見つかったのでそのユーザーを開く: ${user.id}")
        // The URL's host becomes the instance name for the screen name shown.
        LaunchMstMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showUserTimeline(
            user.id,
            user.toScreenNameWIN(InstanceName(uri.host!!)),
            true
        )
    } else {
        logger.dd("見つからなかったので外部ブラウザを開く")
        // If the activity is null, nothing is opened.
        fennoRiaActivity?.openExternalBrowser(url)
    }
}
