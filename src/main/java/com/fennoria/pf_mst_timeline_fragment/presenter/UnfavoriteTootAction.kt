/*
 * Menu callback that passes the held status to a fresh MstFavoritePresenter to remove its
 * favorite, then closes the current dialog.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

internal class UnfavoriteTootAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val data: Status,
) : () -> Unit {
    override fun invoke() {
        MstFavoritePresenter(presenter.fragment).removeFavoriteWithConfirmDialogIfNeeded(this.data)
        presenter.fragment.safeCloseCurrentDialog()
    }
}
