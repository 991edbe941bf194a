/*
 * Opens the clip dialog with a null clip id to create a new clip for the fragment's tab account.
 * The fragment's list is reloaded only when the dialog reports a non-empty result.
 */
package com.fennoria.pf_mky_clips_fragment.presenter

import com.fennoria.core_compose.create_clip_dialog.CreateClipDialogFragment
import com.fennoria.pf_mky_clips_fragment.MkyClipsFragment

class ShowMkyCreateClipMenuPresenter(private val f: MkyClipsFragment) {
    private val logger = f.logger

    fun showMenu() {
        CreateClipDialogFragment.show(f, f.tabAccountIdWIN, null) { created ->
            if (created?.isNotEmpty() == true) {
                logger.dd("クリップ作成成功: $created")
                f.viewModel.refresh()    // リロードする
            } else {
                logger.dd("クリップ作成のキャンセル")
            }
        }
    }
}
