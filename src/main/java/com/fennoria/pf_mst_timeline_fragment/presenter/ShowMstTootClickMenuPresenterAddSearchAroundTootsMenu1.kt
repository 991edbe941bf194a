package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.pf_mst_timeline_fragment.usecase.SearchAroundTootsPresenter

internal class ShowMstTootClickMenuPresenterAddSearchAroundTootsMenu1(
    private val searchPresenter: SearchAroundTootsPresenter,
    private val target: SearchAroundTootsPresenter.AroundSearchTarget,
) : () -> Unit {
    override fun invoke() {
        // Unlike AddSearchAroundTootsMenu2, this starts the search without closing the current
        // dialog.
        this.searchPresenter.startSearch(this.target)
    }
}
