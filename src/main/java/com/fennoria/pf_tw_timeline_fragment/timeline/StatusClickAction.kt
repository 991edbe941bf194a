/*
 * Tap handler written as a function of TapExAction. Each call builds a fresh
 * TwitterActionTapExDispatcher from the captured fragment, data, status and user, and returns its
 * doAction result, just as the long-click handler does.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline

import com.fennoria.domain.TapExAction
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.pf_tw_timeline_fragment.TwitterActionTapExDispatcher
import twitter4j.Status
import twitter4j.User

internal class StatusClickAction(
    private val fragment: TwTimelineFragment,
    private val data: Status,
    private val status: Status,
    private val user: User
) : (TapExAction) -> Boolean {
    override fun invoke(action: TapExAction): Boolean {
        val action1 = TwitterActionTapExDispatcher(fragment, data, status, user).doAction(action)
        return action1
    }
}
