/*
 * Menu action for one twicca plugin entry: invoking it passes that plugin's ResolveInfo, the user
 * and the status to a TwiccaTweetPluginUseCase built on the presenter's fragment.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import android.content.pm.ResolveInfo
import com.fennoria.timeline_fragment.timeline.usecase.TwiccaTweetPluginUseCase
import twitter4j.Status
import twitter4j.User

class TwiccaPluginAction(
    private val presenter: ShowStatusClickMenuPresenter,
    private val resolveInfo: ResolveInfo,
    private val user: User,
    private val status: Status,
) : () -> Unit {
    override fun invoke() {
        TwiccaTweetPluginUseCase(presenter.mFragment).showTwiccaPlugin(resolveInfo, user, status)
    }
}
