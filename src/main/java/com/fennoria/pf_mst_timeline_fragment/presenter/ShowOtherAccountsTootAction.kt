/*
 * Passes only the toot's url, not the status, together with the list of other accounts to
 * ShowNoteTootByOtherAccountPresenter on the fragment.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.domain.TPAccount

import mastodon4j.api.entity.Status

class ShowOtherAccountsTootAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status,
    private val otherAccounts: List<TPAccount>
) : () -> Unit {
    override fun invoke() {
        ShowNoteTootByOtherAccountPresenter(presenter.fragment)
            .showNoteTootByOtherAccount(status.url, otherAccounts)
    }
}
