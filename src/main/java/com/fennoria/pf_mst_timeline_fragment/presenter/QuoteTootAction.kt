/*
 * Menu callback that starts a quote toot for the held status, then closes the current dialog.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

/**
 * Unlike its sibling actions, this one reuses the quote presenter passed in rather than creating
 * one per call.
 */
internal class QuoteTootAction(
    private val quoteTootPresenter: MstQuoteTootPresenter,
    private val status: Status,
    private val presenter: ShowMstTootClickMenuPresenter,
) : () -> Unit {
    override fun invoke() {
        this.quoteTootPresenter.startQuoteToot(this.status)
        presenter.fragment.safeCloseCurrentDialog()
    }
}
