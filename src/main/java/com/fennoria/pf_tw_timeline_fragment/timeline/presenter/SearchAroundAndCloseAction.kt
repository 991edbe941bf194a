/*
 * Starts an around-search for the stored target and then closes the fragment's current dialog, so
 * the search is requested before the dialog is dismissed.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.SearchAroundTweetsPresenter

internal class SearchAroundAndCloseAction(
    private val searchPresenter: SearchAroundTweetsPresenter,
    private val aroundSearchTarget: SearchAroundTweetsPresenter.AroundSearchTarget,
    private val presenter: ShowTweetClickMenuPresenter
) : () -> Unit {
    override fun invoke() {
        searchPresenter.searchAroundTweets(aroundSearchTarget)
        presenter.timelineFragment.safeCloseCurrentDialog()
    }
}
