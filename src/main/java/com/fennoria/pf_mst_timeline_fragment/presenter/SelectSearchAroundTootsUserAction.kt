/*
 * A menu action for the post click menu: it passes the chosen target's users and statuses to the
 * around-posts search presenter, then closes the current dialog.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.pf_mst_timeline_fragment.usecase.SearchAroundTootsPresenter

internal class SelectSearchAroundTootsUserAction(
    private val searchPresenter: SearchAroundTootsPresenter,
    private val target: SearchAroundTootsPresenter.AroundSearchTarget,
    private val presenter: ShowMstTootClickMenuPresenter,
) : () -> Unit {
    override fun invoke() {
        this.searchPresenter.selectSearchAroundTweetsUser(this.target.users, this.target.statuses)
        presenter.fragment.safeCloseCurrentDialog()
    }
}
