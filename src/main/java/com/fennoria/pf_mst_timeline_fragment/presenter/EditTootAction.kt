/*
 * Each call creates an MstEditTootPresenter on the presenter's fragment and passes it both the
 * held status and the held account.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

class EditTootAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status,
    private val user: Account
) : () -> Unit {
    override fun invoke() {
        MstEditTootPresenter(presenter.fragment).editToot(status, user)
    }
}
