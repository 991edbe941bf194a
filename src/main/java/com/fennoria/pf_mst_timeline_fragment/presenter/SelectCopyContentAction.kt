/*
 * Passes the held status and account to a new MstSelectCopyContentUseCase on the presenter's
 * fragment, which handles selecting content to copy.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

class SelectCopyContentAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status,
    private val user: Account
) : () -> Unit {
    override fun invoke() {
        MstSelectCopyContentUseCase(presenter.fragment).selectCopyContent(status, user)
    }
}
