package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

class OpenTootInBrowserAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status
) : () -> Unit {
    override fun invoke() {
        val ttpa = presenter.fragment.fennoRiaActivity
        // If the fragment has no fennoRiaActivity, the call is skipped silently.
        ttpa?.openExternalBrowser(status.url)
    }
}
