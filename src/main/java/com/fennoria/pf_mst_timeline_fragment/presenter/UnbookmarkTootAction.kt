/*
 * Menu callback that passes the held status to a fresh MstBookmarkPresenter to remove its
 * bookmark, then closes the current dialog.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

internal class UnbookmarkTootAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val data: Status,
) : () -> Unit {
    override fun invoke() {
        MstBookmarkPresenter(presenter.fragment).unbookmarkWithConfirmDialogIfNeeded(this.data)
        presenter.fragment.safeCloseCurrentDialog()
    }
}
