/*
 * Starts an around-search for the stored target when invoked; unlike the closing variants, it
 * leaves any open dialog in place.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.SearchAroundTweetsPresenter

internal class SearchAroundTweetAction(
    private val searchPresenter: SearchAroundTweetsPresenter,
    private val aroundSearchTarget: SearchAroundTweetsPresenter.AroundSearchTarget
) : () -> Unit {
    override fun invoke() {
        searchPresenter.searchAroundTweets(aroundSearchTarget)
    }
}
