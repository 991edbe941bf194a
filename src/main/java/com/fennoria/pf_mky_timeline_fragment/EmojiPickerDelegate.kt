/*
 * Launches an external emoji picker activity through the given launcher and reads the extras it
 * returns, passing the chosen emoji to onEmojiSelected. The caller must set
 * emojiReactionTargetStatusId before a result arrives, because results are ignored while it is
 * null. A result that asks for the picker goes back through openEmojiPickerOrAppConfirm, which may
 * show an install confirmation first. Custom emoji are passed to the callback with true, and
 * Unicode emoji with false.
 */
package com.fennoria.pf_mky_timeline_fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.MyLogger

class EmojiPickerDelegate(
    private val timelineFragment: TimelineFragment,
    private val emojiReactionPickerLauncher: ActivityResultLauncher<Intent>,
    private val onEmojiSelected: (String, Boolean) -> Unit,
) {
    private val logger: MyLogger = timelineFragment.logger
    var emojiReactionTargetStatusId: String? = null
    var emojiReactionReloadTargetId: String? = null

    companion object {
        /**
         * The flag lives in the companion, so all delegates share it. It is set before the install
         * check, so only the first call ever checks or shows the dialog, and every later call
         * launches directly.
         */
        private var mEmojiMushroomConfirmed = false
    }

    private fun openEmojiPicker() {
        try {
            val intent = Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT")
            intent.putExtra("replace_key", "")
            emojiReactionPickerLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            logger.e(e)
            Toast.makeText(timelineFragment.requireContext(), R.string.write_view_no_mushroom_app, Toast.LENGTH_LONG).show()
        } catch (e: NullPointerException) {
            logger.e(e)
        }
    }

    private fun openEmojiPickerOrAppConfirm() {
        if (!mEmojiMushroomConfirmed) {
            mEmojiMushroomConfirmed = true

            // マッシュルームアプリがインストールされていないなら確認ダイアログを出して終了する
            if (SharedUtil.showEmojiPickerInstallConfirmDialogIfNotInstalled(timelineFragment.requireContext())) {
                return
            }
        }

        openEmojiPicker()
    }

    /**
     * The checks run in a fixed order: a picker request first, then a custom emoji, then a Unicode
     * emoji. If both selected_emoji and replace_key are present, only the custom one is reported.
     */
    fun emojiReactionPickerResult(intent: Intent?) {
        val extras = intent?.extras ?: return
        // The target id only gates the result here; its value is not passed to the callback.
        emojiReactionTargetStatusId ?: return

        val callEmojiPicker = extras.getBoolean("call_emoji_picker", false)
        logger.dd("callEmojiPicker[$callEmojiPicker]")
        if (callEmojiPicker) {
            openEmojiPickerOrAppConfirm()
            return
        }

        val selectedEmojiFromCustomEmojiPicker = extras.getString("selected_emoji")
        if (selectedEmojiFromCustomEmojiPicker != null) {
            logger.dd("selectedEmojiFromCustomEmojiPicker(カスタム絵文字)[${selectedEmojiFromCustomEmojiPicker}]")
            onEmojiSelected(selectedEmojiFromCustomEmojiPicker, true)
            return
        }

        val selectedEmojiFromNormalPicker = extras.getString("replace_key")
        if (selectedEmojiFromNormalPicker != null) {
            logger.dd("selectedEmojiFromNormalPicker(Unicode絵文字)[${selectedEmojiFromNormalPicker}]")
            onEmojiSelected(selectedEmojiFromNormalPicker, false)
            return
        }

        logger.ww("どちらも取れなかったので何もしない")
    }

}
