/*
 * Builds the tap menu for one Misskey clip in a clips list fragment and runs the chosen action for
 * that fragment's tab account. showClickMenu is the entry point. Its items open the clip in the
 * main activity, open the edit dialog or ask to confirm a delete. In debug mode another item opens
 * a submenu of clip fields and a JSON dump. A successful edit or delete ends in the fragment view
 * model's refresh, and coroutine work runs in the fragment's view lifecycle scope.
 */
package com.fennoria.pf_mky_clips_fragment.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core_compose.create_clip_dialog.CreateClipDialogFragment
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_mky_clips_fragment.MkyClipsFragment
import com.fennoria.pf_mky_clips_fragment.R
import com.fennoria.pf_mky_clips_fragment.usecase.MkyDeleteClipActionUseCase
import com.fennoria.shared_core.repository.MkyClipsRepository
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import jp.quasatro.util.getToCommaSeparatedStringIfLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import misskey4j.MisskeyException
import misskey4j.entity.Clip
import org.json.JSONArray
import org.json.JSONObject

class ShowMkyClipsClickMenuPresenter(private val f: MkyClipsFragment) {
    private val logger: MyLogger = f.logger

    private fun deleteClip(clip: Clip) {
        // Launched on the view lifecycle scope, so the delete and the reload after it are
        // cancelled if the view is destroyed first.
        f.viewLifecycleOwner.lifecycleScope.launch {

            // 処理実行
            try {
                MkyDeleteClipActionUseCase(f, clip.id, f.tabAccountIdWIN).startAsync()
            } catch (e: MisskeyException) {
                logger.ee(e)
                CoroutineUtil.showCommonErrorMessageToastOrDialog(f.requireContext(), e)
                return@launch
            }

            // 成功したらリロードする
            delay(500)
            f.viewModel.refresh()
        }
    }

    private fun deleteClipWithConfirm(clip: Clip) {
        // No confirmation dialog is shown while the fragment has no activity.
        val activity = f.activity ?: return

        val adb = activity.createIconAlertDialogBuilderFromIconProvider()

        adb.setIcon(TPIcons.delete.toDrawable(activity))
        adb.setTitle(R.string.menu_clip_delete)

        // メッセージ
        adb.setMessage(R.string.menu_clip_delete_confirm)

        // The delete runs only after the user presses OK. Cancel just closes the dialog.
        adb.setPositiveButton(R.string.common_ok) {
            deleteClip(clip)
        }
        adb.setNegativeButton(R.string.common_cancel)
        adb.show()
    }

    private fun showClipDebugMenu(clip: Clip) {
        val activity = f.activity ?: return

        val adb = activity.createIconAlertDialogBuilderFromIconProvider()

        // These debug items only display values, and their click handlers do nothing.
        adb.addMenu("id:" + clip.id.getToCommaSeparatedStringIfLong(), TPIcons.debugInfo) {
            // none
        }
        adb.addMenu("Type:[" + clip.javaClass.toString() + "]", TPIcons.debugInfo) {
            // none
        }
        adb.addMenu("toString:[" + clip + "]", TPIcons.debugInfo) {
            // none
        }

        adb.addMenu("JSONダンプ(ファイル)", TPIcons.debugText) {
            showJsonDump(clip)
        }

        adb.setPositiveButton(R.string.common_ok)
        adb.show()
    }

    private fun showEditClipMenu(clip: Clip) {
        // Passing the clip id opens the dialog for that existing clip, where the create presenter
        // passes null.
        CreateClipDialogFragment.show(f, f.tabAccountIdWIN, clip.id) { created ->
            if (created?.isNotEmpty() == true) {
                // A null or empty result counts as a cancel, so the list is reloaded only for a
                // non-empty result.
                logger.dd("クリップ編集成功: $created")
                f.viewModel.refresh()    // リロードする
            } else {
                logger.dd("クリップ編集のキャンセル")
            }
        }
    }

    private fun showJsonDump(clip: Clip) {
        f.viewLifecycleOwner.lifecycleScope.launch {
            val context = f.requireContext()
            try {
                // Reads this tab account's clips JSON from a local file, not from the server, and
                // a null result means no file exists.
                val clipsRepository = MkyClipsRepository(f.tabAccountIdWIN, logger)
                val jSONString = clipsRepository.loadJsonFromFile()
                if (jSONString == null) {
                    Toast.makeText(context, "JSONファイルがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // find target
                val jsonArray = JSONArray(jSONString)
                val jsonCount = jsonArray.length()
                var target: String? = null
                // Each array element is read as a string and parsed again as an object. The first
                // element whose "id" equals the clip id is the one dumped.
                for (i in 0 until jsonCount) {
                    val str = jsonArray.getString(i)
                    val jsonObject = JSONObject(str)
                    val targetClipId = jsonObject.getString("id")
                    if (targetClipId == clip.id) {
                        target = str
                        break
                    }
                }

                if (target == null) {
                    Toast.makeText(context, "該当するクリップがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                JsonDumpUtil.doDump(target, context, logger, clip.id, false, "", "output_misskey.json")
            } catch (e: Throwable) {
                // Any failure ends here, including malformed JSON or an element without "id", and
                // is shown as a common error message.
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
        }
    }

    fun showClickMenu(clip: Clip) {
        logger.dd("[" + clip.id + "]")

        // Returns without a menu while the fragment has no activity.
        val activity = f.activity ?: return

        val adb = activity.createIconAlertDialogBuilderFromIconProvider()
        adb.setTitle(clip.name)

        // クリップ表示
        adb.addMenu(clip.name, TPIcons.clipsView) {
            // Throws if the fragment is not attached to a FennoRia activity.
            LaunchMkyMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN).showClip(clip)
        }

        // 編集
        adb.addMenu(R.string.menu_list_edit, TPIcons.editList) {
            showEditClipMenu(clip)
        }

        // 削除
        adb.addMenu(R.string.menu_clip_delete, TPIcons.delete) {
            deleteClipWithConfirm(clip)
        }

        // デバッグメニュー
        if (TkConfig.debugMode.value) {
            // This item is added only while TkConfig.debugMode is on.
            adb.addMenu(R.string.menu_debug, TPIcons.debugInfo) {
                showClipDebugMenu(clip)
            }
        }

        val dialog = adb.create()
        dialog.show()
    }
}
