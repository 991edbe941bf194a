/*
 * Defers showing the design-import confirmation dialog for an expanded URL until invoked, using
 * the activity both as use-case provider and dialog host.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import com.fennoria.core.FennoRiaInterface

internal class ImportDesignAction(
    private val activity: FennoRiaInterface,
    private val expandedURL: String
) : () -> Unit {
    override fun invoke() {
        activity.mainUseCaseProvider.showImportDesignConfirmDialog(activity, expandedURL)
    }
}
