/*
 * Menu callback that has a fresh MstBoostPresenter show an account list for boosting the held
 * status, then closes the current dialog.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

internal class BoostWithAccountSelectAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status,
) : () -> Unit {
    override fun invoke() {
        MstBoostPresenter(presenter.fragment).showAccountListAndBoost(this.status)
        presenter.fragment.safeCloseCurrentDialog()
    }
}
