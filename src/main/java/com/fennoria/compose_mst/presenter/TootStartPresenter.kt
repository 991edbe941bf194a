/*
 * Validates the composed status and hands the actual posting to a background worker. startToot()
 * rejects two cases with a toast: an empty body with no attachments, and a body-plus-spoiler
 * length over the instance limit. It then hides the soft keyboard. Next it shows either the
 * preview dialog, when the confirm setting is on, or the ad confirm dialog. Only from that
 * dialog's callback does it save a draft, pack the account, reply and draft state into WorkManager
 * Data, start TootPostWorker, extract hashtags and tell the compose delegate the draft key.
 */
package com.fennoria.compose_mst.presenter

import android.widget.Toast
import androidx.work.Data
import com.fennoria.compose_mst.TootComposeActivity
import com.fennoria.compose_mst.worker.TootPostWorker
import com.fennoria.core_fediverse.util.MstTextCounter
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SoftKeyboardUtil

internal class TootStartPresenter(
    private val activity: TootComposeActivity
) {
    private val logger: MyLogger = activity.logger

    @Suppress("LongMethod")
    fun startToot() {
        val bodyEdit = activity.binding.bodyEdit
        var body = bodyEdit.text.toString()

        // 本文が空かつメディア添付なしならNGとする
        if (body.isEmpty() && activity.mFileAttachDelegate.attachedFileCount == 0) {
            Toast.makeText(activity, R.string.write_view_input_body, Toast.LENGTH_SHORT).show()
            return
        }

        val spoilerEdit = activity.binding.spoilerEdit
        // With the spoiler switched off, the spoiler text is empty, so it adds nothing to the
        // counted length and no SPOILER_TEXT is sent.
        var spoiler = if (activity.mReplyData.spoilerEnabled) {
            spoilerEdit.text.toString()
        } else {
            ""
        }

        MyLog.dd("spoiler text : [$spoiler]")

        // 制限チェック
        val counter = MstTextCounter()
        // The spoiler is counted together with the body, so a short body can still be rejected.
        // For example, if the counter yields 510 against a limit of 500, the status is refused.
        val length = counter.countTootLength(body, spoiler)
        logger.dd("length[$length], text[$body]")

        // スポイラー＋本文の合計が制限以下か確認
        val tootLengthLimit = activity.instanceTootLengthLimit
        // A length exactly equal to the limit passes.
        if (length > tootLengthLimit) {
            val text = activity.getString(R.string.write_view_body_length_error, tootLengthLimit)
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
            return
        }

        // ソフトキーボードを隠す
        val focus = activity.currentFocus
        if (focus != null) {
            SoftKeyboardUtil.hideSoftKeyboard(activity, focus)
        }

        // This local function is shared by both confirm paths, and it uses the body and spoiler
        // exactly as they were validated above.
        fun startTootPostWorkerAndFinishActivity() {
            logger.ii("input text : body[$body]")

            // 入力内容を下書き保存
            val draftKey = activity.draftPresenter.saveToDraft()
            logger.dd("saved draft key[$draftKey]")

            // ワーカーを起動
            val data = Data.Builder()
                .putString("EDIT_STATUS_ID", activity.mReplyData.editStatusId)
                .putLong("DRAFT_KEY", draftKey)
                .putString("IDEMPOTENCY_KEY", "tp_$draftKey")
                .putString("ACCOUNT_ID", activity.myAccountIdWIN.accountId.rawValue)
                .putString("ACCOUNT_SCREEN_NAME", activity.mScreenNameWIN.screenName.rawValue)
                .putString("ACCOUNT_INSTANCE_NAME", activity.mScreenNameWIN.instanceName.rawValue)
                .putString("TEXT", body)
                .apply {
                    // Quote and reply are exclusive here. When a quote id is set,
                    // IN_REPLY_TO_STATUS_ID is not put even if the reply data holds one.
                    val quoteId = activity.mReplyData.quoteId
                    if (quoteId != null) {
                        putString("QUOTE_ID", quoteId)
                    } else {
                        // 引数追加
                        putString("IN_REPLY_TO_STATUS_ID", activity.mReplyData.inReplyToStatusId)
                    }
                }
                .putString("VISIBILITY_VALUE", activity.mReplyData.visibility.value)
                .apply {
                    // スポイラーテキスト追加処理
                    if (activity.mReplyData.spoilerEnabled && spoiler.isNotEmpty()) {
                        // A non-empty spoiler always forces SENSITIVE to true. If the spoiler is
                        // enabled but empty, nothing is added and the user's sensitive flag is
                        // passed through, as in the else branch.
                        putString("SPOILER_TEXT", spoiler)
                        putBoolean("SENSITIVE", true)
                    } else {
                        putBoolean("SENSITIVE", activity.mReplyData.sensitive)
                    }
                }
                .build()
            TootPostWorker.startWork(activity, data)

            // hashtags
            activity.composeDelegate.extractHashtagsForLiveTweetMode(body)

            // Called last, after the worker has been enqueued, with the same key that went into
            // DRAFT_KEY.
            activity.composeDelegate.onPostWorkerStarted(draftKey)
        }

        // 投稿前確認ダイアログ
        if (TPConfig.showTweetConfirmDialog.value) {
            // Nothing is saved or posted until this callback runs.
            PreviewTootDialogPresenter(activity).showPreviewDialog(body, spoiler) {
                startTootPostWorkerAndFinishActivity()
            }
        } else {
            activity.composeDelegate.showAdConfirmDialog {
                startTootPostWorkerAndFinishActivity()
            }
        }
    }
}
