/*
 * Menu callback that forwards the held status and account to a fresh MstReplyPresenter's replyAll.
 * It does not close the current dialog itself.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

internal class ReplyAllAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status,
    private val user: Account,
) : () -> Unit {
    override fun invoke() {
        MstReplyPresenter(presenter.fragment).replyAll(this.status, this.user)
    }
}
