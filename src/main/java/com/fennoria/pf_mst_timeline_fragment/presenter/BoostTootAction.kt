/*
 * A menu action for a Mastodon post: invoking it boosts the post, with a confirm dialog when
 * needed, then closes the open dialog.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

internal class BoostTootAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status,
) : () -> Unit {
    override fun invoke() {
        MstBoostPresenter(presenter.fragment).boostWithConfirmDialogIfNeeded(this.status)
        presenter.fragment.safeCloseCurrentDialog()
    }
}
