/*
 * Checks the compose screen's input, saves it as a draft and then queues the background post.
 * startToot rejects a post that is empty or too long, hides the keyboard and saves the draft. It
 * then shows either the preview dialog or the ad confirm dialog. Both paths end in
 * startTootPostWorkerAndFinishActivity, which packs the reply, quote, visibility and
 * content-warning state from mReplyData into WorkManager Data and notifies publishDelegate. The
 * draft is saved before any confirmation, so cancelling the preview has to delete it.
 */
package com.fennoria.publish_mst.presenter

import android.widget.Toast
import androidx.work.Data
import com.fennoria.core_fediverse.util.MstTextCounter
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.publish_mst.TootComposeActivity
import com.fennoria.publish_mst.worker.TootPostWorker
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SoftKeyboardUtil

class TootStartPresenter(private val activity: TootComposeActivity) {
    private val logger: MyLogger = activity.logger
    private fun startTootPostWorkerAndFinishActivity(text: String, spoilerText: String, draftKey: Long) {
        logger.ii("input text : body[$text]")

        // TootPostWorker を開始
        val data = Data.Builder().apply {
            putString("EDIT_STATUS_ID", activity.mReplyData.editStatusId)
            putLong("DRAFT_KEY", draftKey)
            // The idempotency key comes from the draft key: draft 42 gives "tp_42", so every run
            // of the work for the same draft sends the same key.
            putString("IDEMPOTENCY_KEY", "tp_$draftKey")
            putString("ACCOUNT_ID", activity.myAccountIdWIN.accountId.rawValue)
            putString("ACCOUNT_SCREEN_NAME", activity.mScreenNameWIN.screenName.rawValue)
            putString("ACCOUNT_INSTANCE_NAME", activity.mScreenNameWIN.instanceName.rawValue)
            putString("TEXT", text)
            val quoteId = activity.mReplyData.quoteId
            // Quote and reply are mutually exclusive. When quoteId is set, IN_REPLY_TO_STATUS_ID
            // is left out even if a reply target exists.
            if (quoteId != null) {
                putString("QUOTE_ID", quoteId)
            } else {
                putString("IN_REPLY_TO_STATUS_ID", activity.mReplyData.inReplyToStatusId)
            }
            putString("VISIBILITY_VALUE", activity.mReplyData.visibility.value)
            // A content warning is sent only when the toggle is on and its text is non-empty. If
            // the toggle is on but the text is empty, no SPOILER_TEXT is added and the sensitive
            // flag comes from mReplyData.
            if (activity.mReplyData.spoilerEnabled && spoilerText.isNotEmpty()) {
                putString("SPOILER_TEXT", spoilerText)
                putBoolean("SENSITIVE", true)   // ContentWarning=true の場合は Sensitive=true とする
            } else {
                putBoolean("SENSITIVE", activity.mReplyData.sensitive)
            }
        }.build()
        TootPostWorker.startWork(activity, data)

        // ライブ別スレモードならタグを抽出して有効化する
        activity.publishDelegate.extractHashtagsForLiveTweetMode(text)

        activity.publishDelegate.onPostWorkerStarted(draftKey)
    }

    fun startToot() {

        // テキスト取得
        val text = activity.binding.bodyEdit.text.toString()

        // 入力文字数チェック（0 か LIMIT超えか）
        if (text.isEmpty() && activity.mFileAttachDelegate.attachedFileCount == 0) {
            Toast.makeText(activity, PublicResourceIds.string.write_view_input_body, Toast.LENGTH_SHORT).show()
            return
        }
        // When the content warning is off, any text left in the spoiler field is ignored, so it is
        // neither counted nor posted.
        val spoilerText = if (activity.mReplyData.spoilerEnabled) {
            activity.binding.spoilerEdit.text.toString()
        } else {
            ""
        }
        MyLog.dd("spoiler text : [$spoilerText]")

        // The body and spoiler are measured together against the instance limit. With a limit of
        // 500, a length of 500 passes, while 501 shows the error toast with 500 and stops.
        val length = MstTextCounter().countTootLength(text, spoilerText)
        logger.dd { "length[$length], text[$text]" }

        // LIMIT を超えてチェック
        val tm = activity.instanceTootLengthLimit
        if (length > tm) {
            val message = activity.getString(PublicResourceIds.string.write_view_body_length_error, tm)
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            return
        }

        // キー制御
        activity.currentFocus?.let { view ->
            SoftKeyboardUtil.hideSoftKeyboard(activity, view)
        }

        // 下書きを保存してから処理開始
        val draftKey = activity.draftPresenter.saveToDraft()
        logger.dd { "saved draft key[$draftKey]" }

        // 確認ダイアログ表示
        if (TPConfig.showTweetConfirmDialog.value) {
            PreviewTootDialogPresenter(activity).showPreviewDialog(
                text,
                spoilerText,
                {
                    startTootPostWorkerAndFinishActivity(text, spoilerText, draftKey)
                },
                {
                    logger.dd { "プレビューキャンセルのため下書き削除: $draftKey" }
                    activity.draftPresenter.deleteDraft(draftKey)
                }
            )
        } else {
            activity.publishDelegate.showAdConfirmDialog {
                startTootPostWorkerAndFinishActivity(text, spoilerText, draftKey)
            }
        }
    }

}
