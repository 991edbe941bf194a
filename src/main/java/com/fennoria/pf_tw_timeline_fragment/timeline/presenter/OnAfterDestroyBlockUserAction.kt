/*
 * Adapts the fragment's post-unblock handler into a (User) -> Unit callback that forwards the user
 * unchanged.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import twitter4j.User

internal class OnAfterDestroyBlockUserAction(private val presenter: ShowTweetClickMenuPresenter) : (User) -> Unit {
    override fun invoke(it: User) {
        presenter.timelineFragment.onAfterDestroyBlockUser(it)
    }
}
