/*
 * Menu callback that passes the held status to a fresh MstBookmarkPresenter for bookmarking, then
 * closes the fragment's current dialog.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.Status

internal class BookmarkTootAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val data: Status,
) : () -> Unit {
    override fun invoke() {
        MstBookmarkPresenter(presenter.fragment).bookmarkWithConfirmDialogIfNeeded(this.data)
        presenter.fragment.safeCloseCurrentDialog()
    }
}
