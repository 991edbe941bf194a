/*
 * Each invocation starts translating the held status via translateStatusWithConfirm on a new
 * MstTranslationPresenter.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

class TranslateTootAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status
) : () -> Unit {
    override fun invoke() = MstTranslationPresenter(presenter.fragment).translateStatusWithConfirm(status)
}
