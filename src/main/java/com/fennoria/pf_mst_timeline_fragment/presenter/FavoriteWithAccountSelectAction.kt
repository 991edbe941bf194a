/*
 * Menu callback that has a fresh MstFavoritePresenter show an account list for favoriting the held
 * status, then closes the current dialog.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

internal class FavoriteWithAccountSelectAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status,
) : () -> Unit {
    override fun invoke() {
        MstFavoritePresenter(presenter.fragment).showAccountListAndFavorite(this.status)
        presenter.fragment.safeCloseCurrentDialog()
    }
}
