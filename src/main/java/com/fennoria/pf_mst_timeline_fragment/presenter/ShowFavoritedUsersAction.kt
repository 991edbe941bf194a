/*
 * Delegates to a ShowMstFavoritedUsersPresenter, created per call on the presenter's fragment, to
 * list who favorited the held status.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

class ShowFavoritedUsersAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status
) : () -> Unit {
    override fun invoke() {
        ShowMstFavoritedUsersPresenter(presenter.fragment).showFavoritedUsers(status)
    }
}
