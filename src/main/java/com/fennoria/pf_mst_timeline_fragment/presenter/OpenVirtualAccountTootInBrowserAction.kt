package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

class OpenVirtualAccountTootInBrowserAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status
) : () -> Unit {
    override fun invoke() {
        val activity = presenter.fragment.fennoRiaActivity
        // Skipped silently when the fragment currently has no fennoRiaActivity.
        activity?.openExternalBrowser(status.url)
    }
}
