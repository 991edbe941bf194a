/*
 * Menu action that starts the around-toots search for its target and then closes the fragment's
 * current dialog.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.pf_mst_timeline_fragment.usecase.SearchAroundTootsPresenter

internal class StartSearchAroundTootsAndCloseDialogAction(
    private val searchPresenter: SearchAroundTootsPresenter,
    private val target: SearchAroundTootsPresenter.AroundSearchTarget,
    private val presenter: ShowMstTootClickMenuPresenter,
) : () -> Unit {
    override fun invoke() {
        this.searchPresenter.startSearch(this.target)
        // Closing follows startSearch, so the search has begun first.
        presenter.fragment.safeCloseCurrentDialog()
    }
}
