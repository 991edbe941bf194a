/*
 * Menu callback that hands the held status to a fresh MstBoostPresenter for unboosting. Unlike the
 * favorite and bookmark actions, it does not close the current dialog.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

internal class UnboostTootAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val data: Status,
) : () -> Unit {
    override fun invoke() {
        MstBoostPresenter(presenter.fragment).unboostWithConfirmDialog(this.data)
    }
}
