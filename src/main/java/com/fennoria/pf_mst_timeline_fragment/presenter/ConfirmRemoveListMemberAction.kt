/*
 * Menu callback that builds a list-member presenter from the fragment and its view model, then
 * asks it to confirm removing the held account. It does not close the current dialog itself.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Account

// ユーザをリストから削除
internal class ConfirmRemoveListMemberAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val user: Account,
) : () -> Unit {
    override fun invoke() {
        MstListMemberPresenter(
            this.presenter.fragment,
            this.presenter.fragment.mastodonFragmentViewModel,
        ).confirmRemoveListMember(this.user)
    }
}
