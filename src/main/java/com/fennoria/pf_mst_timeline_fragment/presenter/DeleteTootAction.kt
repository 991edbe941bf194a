/*
 * When invoked as a no-argument function, it hands the held status to a new MstDeleteTootPresenter
 * built on the presenter's fragment.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

class DeleteTootAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status
) : () -> Unit {

    override fun invoke() {
        val deleteToot = MstDeleteTootPresenter(presenter.fragment)
        deleteToot.deleteToot(status)
    }
}
