/*
 * Defers launching a twicca plugin: each invoke builds a fresh TwiccaTweetPluginUseCase from the
 * presenter's fragment and shows the chosen plugin for the given user and status.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import android.content.pm.ResolveInfo

import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.TwiccaTweetPluginUseCase

import twitter4j.Status
import twitter4j.User

internal class TwiccaPluginShowAction(
    private val presenter: ShowTweetClickMenuPresenter,
    private val ri: ResolveInfo,
    private val user: User,
    private val status: Status
) : () -> Unit {
    override fun invoke() {
        val ttpuc = TwiccaTweetPluginUseCase(presenter.timelineFragment)
        ttpuc.showTwiccaPlugin(ri, user, status)
    }
}
