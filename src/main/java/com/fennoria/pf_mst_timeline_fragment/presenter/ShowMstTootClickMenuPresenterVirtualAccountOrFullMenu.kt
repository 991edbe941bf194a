/*
 * Picks the menu for a tapped status. The virtual-account menu is shown when the pager view model
 * reports a virtual account, otherwise the full async menu.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

internal suspend fun showVirtualAccountOrFullMenu(
    presenter: ShowMstTootClickMenuPresenter,
    status: Status,
    user: Account,
    data: Status,
) {
    if (presenter.fragment.pagerFragmentViewModel.isVirtualAccount()) {
        presenter.showVirtualAccount(status, user)
    } else {
        // Only this branch uses data. The virtual-account path gets just status and user.
        presenter.showAsync(data, status, user)
    }
}
