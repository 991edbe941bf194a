/*
 * Keeps track of which status an emoji reaction is for, and sends the picker's result back to the
 * fragment. prepareEmojiReactionPicker must run first to store the status ID and the reload ID.
 * emojiReactionPickerResult then reads the returned extras and does one of two things: it reopens
 * the standard picker, or it passes the chosen emoji and those IDs to onEmojiPickerSelected. The
 * check for the external picker app runs only on the first attempt in the process, through a flag
 * in the companion object that all instances share.
 */
package com.fennoria.pf_fediverse

import android.content.ActivityNotFoundException
import android.content.Intent
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SharedUtil

class EmojiPickerDelegate(private val pagerFragmentViewModel: PagerFragmentViewModelImpl) {
    private val logger = pagerFragmentViewModel.logger

    private var emojiReactionTargetStatusId: String? = null
    private var emojiReactionReloadTargetId: String? = null

    companion object {
        /**
         * This flag is static, so it is shared by every delegate. It is set before the check, so
         * the install dialog is not shown again even if the user declines.
         */
        private var mEmojiMushroomConfirmed = false
    }

    private fun openEmojiPickerOrAppConfirm() {
        pagerFragmentViewModel.withFragment { f ->
            // 初回だけ絵文字マッシュルームアプリの有無を確認する
            if (!mEmojiMushroomConfirmed) {
                mEmojiMushroomConfirmed = true
                // True means the dialog was shown, so nothing is launched and the user has to open
                // the picker again.
                if (SharedUtil.showEmojiPickerInstallConfirmDialogIfNotInstalled(f.requireContext())) {
                    // 絵文字マッシュルームアプリ入ってなくて確認ダイアログ表示したなら、ここでは何もせずに抜ける
                    return@withFragment
                }
            }

            openEmojiPicker()
        }
    }

    private fun openEmojiPicker() {
        try {
            // 標準絵文字ピッカーを開く
            val intent = Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT")
            // The picker's choice comes back under this same key, and emojiReactionPickerResult
            // reads it there.
            intent.putExtra("replace_key", "")
            pagerFragmentViewModel.withFragment {
                it.emojiReactionPickerLauncher.launch(intent)
            }
        } catch (e: ActivityNotFoundException) {
            logger.e(e)
            pagerFragmentViewModel.showSnackbarOrToast(R.string.write_view_no_mushroom_app)
        } catch (e: NullPointerException) {
            logger.e(e)
        }
    }

    fun emojiReactionPickerResult(intent: Intent?) {
        val extras = intent?.extras
        // Without an earlier prepareEmojiReactionPicker call there is no target, so the result is
        // dropped.
        if (extras == null || emojiReactionTargetStatusId == null) {
            return
        }

        val callEmojiPicker = extras.getBoolean("call_emoji_picker", false)
        logger.dd { "callEmojiPicker[$callEmojiPicker]" }

        // The custom picker asked for the standard one, so the stored IDs stay set for the second
        // result.
        if (callEmojiPicker) {
            // カスタム絵文字ボタンが選択された->標準絵文字ピッカー呼び出し
            openEmojiPickerOrAppConfirm()
            return
        }

        // カスタム絵文字の選択結果を取得
        val selectedEmojiFromCustomEmojiPicker = extras.getString("selected_emoji")
        if (selectedEmojiFromCustomEmojiPicker != null) {
            logger.dd { "selectedEmojiFromCustomEmojiPicker(カスタム絵文字)[$selectedEmojiFromCustomEmojiPicker]" }
            pagerFragmentViewModel.withFragment {
                // True marks a custom emoji. The reload ID is asserted non-null because it is
                // always set together with the status ID checked above.
                it.onEmojiPickerSelected(
                    selectedEmojiFromCustomEmojiPicker,
                    true,
                    emojiReactionTargetStatusId!!,
                    emojiReactionReloadTargetId!!
                )
            }
            return
        }

        // 標準絵文字の選択結果を取得
        val selectedEmojiFromNormalPicker = extras.getString("replace_key")
        if (selectedEmojiFromNormalPicker != null) {
            logger.dd { "selectedEmojiFromNormalPicker(Unicode絵文字)[$selectedEmojiFromNormalPicker]" }
            pagerFragmentViewModel.withFragment {
                it.onEmojiPickerSelected(
                    selectedEmojiFromNormalPicker,
                    false,
                    emojiReactionTargetStatusId!!,
                    emojiReactionReloadTargetId!!
                )
            }
            return
        }

        logger.ww("どちらも取れなかったので何もしない")
    }

    fun prepareEmojiReactionPicker(statusId: String, reloadTargetId: String) {
        this.emojiReactionTargetStatusId = statusId
        this.emojiReactionReloadTargetId = reloadTargetId
    }
}
