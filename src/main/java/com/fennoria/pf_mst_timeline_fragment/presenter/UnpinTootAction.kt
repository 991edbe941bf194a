/*
 * Mirrors PinTootAction: each call builds an MstPinPresenter on the fragment and unpins the held
 * status.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

class UnpinTootAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status
) : () -> Unit {
    override fun invoke() {
        MstPinPresenter(presenter.fragment).unpinToot(status)
    }

}
