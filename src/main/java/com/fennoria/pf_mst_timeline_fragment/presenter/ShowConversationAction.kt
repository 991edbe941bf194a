package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.core.presenter.LaunchMstMainActivityPresenter

import mastodon4j.api.entity.Status

class ShowConversationAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status
) : () -> Unit {

    override fun invoke() {
        // !! throws NullPointerException when fennoRiaActivity is null, whereas the browser
        // actions just skip the call.
        val ttpa = presenter.fragment.fennoRiaActivity!!
        val tabMstAccountIdWIN = presenter.fragment.tabAccountIdWIN
        LaunchMstMainActivityPresenter(ttpa, tabMstAccountIdWIN).showConversation(status)
    }
}
