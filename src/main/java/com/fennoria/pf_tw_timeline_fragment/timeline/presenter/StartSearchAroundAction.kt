/*
 * Calls startSearch rather than searchAroundTweets on the stored target, then closes the current
 * dialog, giving a menu entry a zero-argument action.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.SearchAroundTweetsPresenter

internal class StartSearchAroundAction(
    private val searchPresenter: SearchAroundTweetsPresenter,
    private val aroundSearchTarget: SearchAroundTweetsPresenter.AroundSearchTarget,
    private val presenter: ShowTweetClickMenuPresenter
) : () -> Unit {
    override fun invoke() {
        searchPresenter.startSearch(aroundSearchTarget)
        presenter.timelineFragment.safeCloseCurrentDialog()
    }
}
