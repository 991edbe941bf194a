/*
 * Each time this action is invoked, a fresh ShareMstTootUseCase on the presenter's fragment shares
 * the held status.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.pf_mst_timeline_fragment.usecase.ShareMstTootUseCase

import mastodon4j.api.entity.Status

class ShareTootAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status
) : () -> Unit {
    override fun invoke() = ShareMstTootUseCase(presenter.fragment).share(status)
}
