/*
 * Asks MstBlockUserPresenter to confirm unblocking the held account, then hands the callback's
 * value to the fragment's onAfterDestroyBlockUser.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Account

class ConfirmUnblockUserAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val user: Account
) : () -> Unit {
    override fun invoke() {
        MstBlockUserPresenter(presenter.fragment).confirmUnblockUser(user) {
            presenter.fragment.onAfterDestroyBlockUser(it)
        }
    }

}
