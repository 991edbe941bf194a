/*
 * Each call builds an MstPinPresenter on the presenter's fragment and pins the held status.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

class PinTootAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status
) : () -> Unit {
    override fun invoke() {
        val pinPresenter = MstPinPresenter(presenter.fragment)
        pinPresenter.pinToot(status)
    }
}
