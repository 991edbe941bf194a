package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.pf_mst_timeline_fragment.usecase.SearchAroundTootsPresenter

internal class StartSearchAroundTootsAction(
    private val searchPresenter: SearchAroundTootsPresenter,
    private val target: SearchAroundTootsPresenter.AroundSearchTarget,
) : () -> Unit {
    override fun invoke() {
        // Unlike StartSearchAroundTootsAndCloseDialogAction, this starts the search without
        // closing the current dialog.
        this.searchPresenter.startSearch(this.target)
    }
}
