/*
 * Unlike the other actions, this one holds the activity itself and asks its mainUseCaseProvider to
 * show the import confirm dialog for the url.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.core.FennoRiaInterface

class ShowImportDesignConfirmDialogAction(
    private val activity: FennoRiaInterface,
    private val url: String
) : () -> Unit {
    override fun invoke() = activity.mainUseCaseProvider.showImportDesignConfirmDialog(activity, url)
}
