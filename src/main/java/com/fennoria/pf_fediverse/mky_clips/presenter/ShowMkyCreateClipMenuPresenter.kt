/*
 * Opens the clip edit dialog in create mode and reloads the clips list when a new clip comes back.
 */
package com.fennoria.pf_fediverse.mky_clips.presenter

import com.fennoria.pf_fediverse.mky_clip_edit_dialog.MkyClipEditDialogFragment
import com.fennoria.pf_fediverse.mky_clips.MkyClipsFragment

class ShowMkyCreateClipMenuPresenter(
    private val mkyClipsFragment: MkyClipsFragment
) {
    private val logger = mkyClipsFragment.logger

    fun showMenu() {
        // A null clip id selects creation. A non-empty id in the callback means a clip was
        // created; null or empty means the dialog was cancelled.
        MkyClipEditDialogFragment.show(mkyClipsFragment, mkyClipsFragment.tabAccountIdWIN,  null) { newClipId ->
            if (newClipId?.isNotEmpty() == true) {
                logger.dd { "クリップ作成成功: $newClipId" }
                mkyClipsFragment.viewModel.refresh()
            } else {
                logger.dd { "クリップ作成のキャンセル" }
            }
        }
    }

}
