/*
 * Builds and runs the tap menu for one clip in the clips list fragment: open the clip, edit it,
 * delete it after a confirmation, and, in debug mode only, a debug submenu. Deletion and the JSON
 * dump run as coroutines in the fragment's view lifecycle scope, so they are cancelled when the
 * view is destroyed. Errors from either go to the pager view model's handleException. After a
 * successful delete or edit, the fragment's view model is refreshed so the list is reloaded.
 */
package com.fennoria.pf_fediverse.mky_clips.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core_fediverse.repository.MkyClipsRepository
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mky_clip_edit_dialog.MkyClipEditDialogFragment
import com.fennoria.pf_fediverse.mky_clips.MkyClipsFragment
import com.fennoria.pf_fediverse.mky_clips.usecase.MkyDeleteClipActionUseCase
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.JsonDumpUtil
import jp.quasatro.util.TkConfig
import jp.quasatro.util.toCommaSeparatedStringIfLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import misskey4j.MisskeyException
import misskey4j.entity.Clip
import org.json.JSONArray
import org.json.JSONObject

class ShowMkyClipsClickMenuPresenter(
    private val mkyClipsFragment: MkyClipsFragment
) {
    private val logger = mkyClipsFragment.logger

    /**
     * The delete use case runs for the clip id under the fragment's tab account. A
     * MisskeyException is handed to the pager view model and returns early, so a failed delete
     * never triggers a reload.
     */
    private fun deleteClip(clip: Clip) {
        // クリップ削除
        mkyClipsFragment.viewLifecycleOwner.lifecycleScope.launch {
            try {
                val mdcauc = MkyDeleteClipActionUseCase(
                    mkyClipsFragment,
                    clip.id,
                    mkyClipsFragment.tabAccountIdWIN
                )
                mdcauc.startAsync()
            } catch (e: MisskeyException) {
                mkyClipsFragment.pagerFragmentViewModel.handleException(e)
                return@launch
            }
            // Only reached when the delete call did not throw. The list is reloaded half a second
            // later.
            delay(500)

            // リロード
            mkyClipsFragment.viewModel.refresh()
        }
    }

    /**
     * Shown from the click menu; deleteClip runs only when OK is pressed, and cancel just closes
     * the dialog. If the fragment is no longer attached to an activity, nothing is shown.
     */
    private fun deleteClipWithConfirm(clip: Clip) {
        val activity = mkyClipsFragment.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setIcon(TPIcons.delete.toDrawable(activity))
        builder.setTitle(R.string.menu_clip_delete)
        builder.setMessage(R.string.menu_clip_delete_confirm)
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok) {
            deleteClip(clip)
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel)
        builder.show()
    }

    /**
     * The first three entries have empty click handlers and only display values. Only the JSON
     * entry does anything when tapped.
     */
    private fun showClipDebugMenu(clip: Clip) {
        val activity = mkyClipsFragment.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.addMenu(MenuIcon(TPIcons.debugInfo), "id:" + clip.id.toCommaSeparatedStringIfLong) {
        }
        builder.addMenu(MenuIcon(TPIcons.debugInfo), "Type:[${clip.javaClass}]") {
        }
        builder.addMenu(MenuIcon(TPIcons.debugInfo), "toString:[${clip}]") {
        }
        builder.addMenu(MenuIcon(TPIcons.debugText), "JSONダンプ(ファイル)") {
            showJsonDump(clip)
        }
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok)
        builder.show()
    }

    private fun showEditClipMenu(clip: Clip) {
        // Passing the existing clip id opens the dialog in edit mode. A non-empty id in the
        // callback means the edit was saved, so the list is refreshed; a null or empty id means
        // cancelled.
        MkyClipEditDialogFragment.show(mkyClipsFragment, mkyClipsFragment.tabAccountIdWIN, clip.id) { resultClipId ->
            if (resultClipId?.isNotEmpty() == true) {
                logger.dd { "クリップ編集成功: $resultClipId" }
                mkyClipsFragment.viewModel.refresh()
            } else {
                logger.dd { "クリップ編集のキャンセル" }
            }
        }
    }

    /**
     * Reads the clip list JSON stored in a file by the repository for this tab account and dumps
     * the entry whose "id" matches this clip.
     */
    private fun showJsonDump(clip: Clip) {
        mkyClipsFragment.viewLifecycleOwner.lifecycleScope.launch {
            val context = mkyClipsFragment.requireContext()
            try {
                val repo = MkyClipsRepository(mkyClipsFragment.tabAccountIdWIN, logger)
                val json = repo.loadJsonFromFile()
                if (json == null) {
                    Toast.makeText(context, "JSONファイルがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                val ja = JSONArray(json)
                // Each array element is read as a string holding one clip object, and elements are
                // searched in order until the id matches.
                var jo: String? = null
                for (i in 0 until ja.length()) {
                    jo = ja.getString(i)
                    if (JSONObject(jo).getString("id") == clip.id) {
                        break
                    }
                    // Cleared after each mismatch, so jo is non-null after the loop only on a
                    // match. For example, with three elements and a match at index 1, the loop
                    // breaks holding element 1; with no match it ends as null.
                    jo = null
                }
                if (jo == null) {
                    Toast.makeText(context, "該当するクリップがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                JsonDumpUtil.doDump(jo, context, logger, clip.id, false, "", "output_misskey.json")
            } catch (e: Throwable) {
                mkyClipsFragment.pagerFragmentViewModel.handleException(e)
            }
        }
    }

    /**
     * Public entry point: builds the menu with the clip name as the title and shows it. It returns
     * without showing anything if the fragment is detached.
     */
    fun showClickMenu(clip: Clip) {
        logger.dd { "[${clip.id}]" }

        val activity = mkyClipsFragment.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        builder.setTitle(clip.name)

        builder.addMenu(MenuIcon(TPIcons.clipsView), clip.name) {
            LaunchMkyMainActivityPresenter(mkyClipsFragment.fennoRiaActivity!!, mkyClipsFragment.tabAccountIdWIN).showClip(clip)
        }

        builder.addMenu(MenuIcon(TPIcons.editList), R.string.menu_list_edit) {
            showEditClipMenu(clip)
        }

        builder.addMenu(MenuIcon(TPIcons.delete), R.string.menu_clip_delete) {
            deleteClipWithConfirm(clip)
        }

        // デバッグ用メニュー
        if (TkConfig.debugMode) {
            builder.addMenuByAction(MenuActionType.Debug) {
                showClipDebugMenu(clip)
            }
        }

        builder.create().show()
    }

}
