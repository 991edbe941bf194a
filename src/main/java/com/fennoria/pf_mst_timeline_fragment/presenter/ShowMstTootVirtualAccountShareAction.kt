/*
 * Callback usable as () -> Unit; each invocation builds a new ShareMstTootUseCase from the
 * presenter's fragment and shares the stored status.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.pf_mst_timeline_fragment.usecase.ShareMstTootUseCase
import mastodon4j.api.entity.Status

class ShowMstTootVirtualAccountShareAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val status: Status,
) :
    (() -> Unit) {
    override fun invoke() {
        ShareMstTootUseCase(presenter.f).share(status)
    }
}
