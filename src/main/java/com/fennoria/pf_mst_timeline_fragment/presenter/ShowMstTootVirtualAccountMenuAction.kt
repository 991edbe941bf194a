/*
 * Callback usable as () -> Unit that calls showMenuAsMainAccount on the held presenter for the
 * stored status.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

class ShowMstTootVirtualAccountMenuAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status,
) :
    (() -> Unit) {
    override fun invoke() {
        presenter.showMenuAsMainAccount(status)
    }
}
