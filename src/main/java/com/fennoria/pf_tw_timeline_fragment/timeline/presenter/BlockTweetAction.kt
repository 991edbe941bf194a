/*
 * Wraps a presenter call as a zero-argument function, so invoking it passes both stored statuses
 * to blockTweet.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import twitter4j.Status

internal class BlockTweetAction(
    private val presenter: ShowTweetClickMenuPresenter,
    private val status: Status,
    private val data: Status
) : () -> Unit {
    override fun invoke() {
        presenter.blockTweet(status, data)
    }
}
