/*
 * Menu callback that passes the held status to a fresh MstFavoritePresenter to add a favorite,
 * then closes the current dialog.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

internal class FavoriteTootAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val data: Status,
) : () -> Unit {
    override fun invoke() {
        MstFavoritePresenter(presenter.fragment).addFavoriteWithConfirmDialogIfNeeded(this.data)
        presenter.fragment.safeCloseCurrentDialog()
    }
}
