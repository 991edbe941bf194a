/*
 * Bridges a timeline fragment to an external emoji picker activity. The picker is started through
 * the supplied ActivityResultLauncher, and the Intent it returns must be passed to
 * emojiReactionPickerResult. That method passes the chosen emoji to onEmojiSelected, with true for
 * a custom emoji and false for a Unicode one. Results are used only while
 * emojiReactionTargetStatusId is set, so callers must assign it before the result arrives. A
 * companion flag, shared by every instance in the process, limits the install-confirmation check
 * to the first request.
 */
package com.fennoria.pf_fediverse.mky_timeline

import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import com.fennoria.pf_timeline.timeline.TimelineFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SharedUtil

class EmojiPickerDelegate(
        private val f: TimelineFragment,
        private val emojiReactionPickerLauncher: ActivityResultLauncher<Intent>,
        private val onEmojiSelected: (String, Boolean) -> Unit,
) {
    private val logger = f.logger

    /**
     * Must be non-null for emojiReactionPickerResult to act, and nothing in this class clears it.
     */
    var emojiReactionTargetStatusId: String? = null
    var emojiReactionReloadTargetId: String? = null

    private fun openEmojiPicker() {
        try {
            val intent = Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT")
            intent.putExtra("replace_key", "")
            // If no activity handles the action, launch throws ActivityNotFoundException, which is
            // logged and shown as a long toast.
            emojiReactionPickerLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            logger.e(e)
            Toast.makeText(f.requireContext(), R.string.write_view_no_mushroom_app, Toast.LENGTH_LONG).show()
        } catch (e: NullPointerException) {
            logger.e(e)
        }
    }

    /**
     * The flag is set before the check, so the dialog can appear at most once per process; when it
     * appears the picker is not opened, and every later call opens the picker directly.
     */
    private fun openEmojiPickerOrAppConfirm() {
        if (!mEmojiMushroomConfirmed) {
            mEmojiMushroomConfirmed = true
            if (SharedUtil.showEmojiPickerInstallConfirmDialogIfNotInstalled(f.requireContext())) {
                return
            }
        }
        openEmojiPicker()
    }

    /**
     * A null Intent, missing extras or an unset target id all end here with no callback.
     */
    fun emojiReactionPickerResult(intent: Intent?) {
        val callEmojiPickerKey = "call_emoji_picker"

        // カスタム絵文字を選択した(key: selected_emoji)、Unicode絵文字を選択した(key: replace_key)
        // "カスタム絵文字から選択" を選んだ(key: call_emoji_picker)
        // picker非表示("拾ったキーを横取り"終了) → 絵文字選択なし
        val bundle = intent?.extras
        bundle?.apply {
            val targetStatusId = emojiReactionTargetStatusId
            if (targetStatusId != null) {
                val callEmojiPicker = getBoolean(callEmojiPickerKey, false)
                logger.dd("callEmojiPicker[$callEmojiPicker]")
                // call_emoji_picker takes precedence: the picker is reopened instead of reporting
                // an emoji.
                if (callEmojiPicker) {
                    openEmojiPickerOrAppConfirm()
                } else {
                    // カスタム絵文字を選択した
                    getString("selected_emoji")?.let {
                        // selected_emoji is read before replace_key, so an Intent carrying both is
                        // reported as a custom emoji with true.
                        logger.dd("selectedEmojiFromCustomEmojiPicker(カスタム絵文字)[$it]")
                        onEmojiSelected(it, true)
                    } ?: run {

                        // Unicode絵文字を選択した
                        getString("replace_key")?.let {
                            logger.dd("selectedEmojiFromNormalPicker(Unicode絵文字)[$it]")
                            onEmojiSelected(it, false)
                        } ?: run {
                            logger.ww("どちらも取れなかったので何もしない")
                        }
                    }
                }
            }
        }
    }

    /**
     * The flag lives in the companion, so it is per process rather than per fragment, and a new
     * delegate does not show the dialog again.
     */
    companion object {
        // 絵文字ピッカーアプリのインストール確認済みかどうか
        private var mEmojiMushroomConfirmed = false
    }
}
