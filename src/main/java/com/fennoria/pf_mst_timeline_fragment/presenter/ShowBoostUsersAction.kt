/*
 * Shows the users who boosted the held status through a new MstBoostPresenter on the fragment.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

class ShowBoostUsersAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status
) : () -> Unit {
    override fun invoke() = MstBoostPresenter(presenter.fragment).showBoostUsers(status)
}
