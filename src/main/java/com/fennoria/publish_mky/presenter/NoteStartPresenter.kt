/*
 * Validates the composed note and hands it to a background posting job. startNote reads the body
 * and content-warning text, rejects an empty note with no attachments and any note longer than the
 * server limit, and saves a draft to get its key. It then waits for either a preview dialog or an
 * ad confirmation before startNotePostWorkerAndFinishActivity packs the reply settings into
 * WorkManager input Data and starts NotePostWorker. Cancelling the preview deletes the draft that
 * was just saved.
 */
package com.fennoria.publish_mky.presenter

import android.widget.EditText
import android.widget.Toast
import androidx.work.Data
import com.fennoria.core_fediverse.util.MkyTextCounter
import com.fennoria.publish_fediverse.R
import com.fennoria.publish_mky.NoteComposeActivity
import com.fennoria.publish_mky.worker.NotePostWorker
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SoftKeyboardUtil

class NoteStartPresenter(private val activity: NoteComposeActivity) {
    private val logger: MyLogger = activity.logger

    /**
     * The draft key goes into the job input and is also handed to publishDelegate once the worker
     * has been started.
     */
    private fun startNotePostWorkerAndFinishActivity(body: String, spoilerText: String, draftKey: Long) {
        // ワーカーを開始する
        logger.ii("input text : body[${body}]")

        val inputData = Data.Builder()
        inputData.putLong("DRAFT_KEY", draftKey)
        inputData.putString("ACCOUNT_ID", activity.myAccountIdWIN.accountId.rawValue)
        inputData.putString("ACCOUNT_SCREEN_NAME", activity.mScreenNameWIN.screenName.rawValue)
        inputData.putString("ACCOUNT_INSTANCE_NAME", activity.mScreenNameWIN.instanceName.rawValue)
        inputData.putString("TEXT", body)
        // A quote takes precedence: when quoteId is set, IN_REPLY_TO_STATUS_ID is left out;
        // otherwise the reply id, which may be null, is written.
        activity.mReplyData.quoteId?.also {
            inputData.putString("QUOTE_ID", it)
        }
            ?: run {
                inputData.putString("IN_REPLY_TO_STATUS_ID", activity.mReplyData.inReplyToStatusId)
            }

        activity.mReplyData.channelId?.also {
            inputData.putString("CHANNEL_ID", it)
        }
        inputData.putString("VISIBILITY_VALUE", activity.mReplyData.visibility.rawValue)
        // An enabled content warning forces SENSITIVE to true whatever the stored flag says. For
        // example, spoilerEnabled true with sensitive false still sends SENSITIVE=true, while
        // spoilerEnabled false sends the stored sensitive value and no SPOILER_TEXT.
        if (activity.mReplyData.spoilerEnabled) {
            inputData.putString("SPOILER_TEXT", spoilerText)
            inputData.putBoolean("SENSITIVE", true)
        } else {
            inputData.putBoolean("SENSITIVE", activity.mReplyData.sensitive)
        }
        inputData.putBoolean("LOCAL_ONLY", activity.mReplyData.localOnly)

        NotePostWorker.startWork(activity, inputData.build())

        activity.publishDelegate.extractHashtagsForLiveTweetMode(body)
        activity.publishDelegate.onPostWorkerStarted(draftKey)
    }

    fun startNote() {
        val editNote = activity.findViewById<EditText>(R.id.body_edit)!!
        val body = editNote.text.toString()
        // An empty body is accepted only when at least one file is attached.
        if (body.isEmpty()) {
            if (activity.mFileAttachDelegate.attachedFileCount == 0) {
                Toast.makeText(activity, com.fennoria.public_resource.R.string.write_view_input_body, Toast.LENGTH_SHORT).show()
                return
            }
        }

        val editSpoiler = activity.binding.spoilerEdit
        // The warning text is counted and posted only while the warning is enabled; otherwise an
        // empty string is used, so hidden text is ignored.
        val spoilerText = if (activity.mReplyData.spoilerEnabled) editSpoiler.text.toString() else ""
        MyLog.dd("spoiler text : [$spoilerText]")

        val length = MkyTextCounter().countNoteLength(body, spoilerText)
        logger.dd { "length[$length], text[$body]" }

        // サーバの文字数上限を超えていたらエラー
        val maxLength = activity.serverNoteLengthLimit
        // The limit is inclusive: with a limit of 3000, a counted length of 3000 passes and 3001
        // is rejected.
        if (length > maxLength) {
            Toast.makeText(
                activity,
                activity.getString(com.fennoria.public_resource.R.string.write_view_body_length_error, maxLength),
                Toast.LENGTH_SHORT)
                .show()
            return
        }

        // ソフトウェアキーボードが出ていたら隠す
        activity.currentFocus?.also {
            SoftKeyboardUtil.hideSoftKeyboard(activity, it)
        }

        // draft保存して、draft keyを得る
        val draftKey = activity.draftPresenter.saveToDraft()
        logger.dd { "saved draft key[$draftKey]" }

        if (TPConfig.showTweetConfirmDialog.value) {
            // ツイートプレビューダイアログを表示
            PreviewNoteDialogPresenter(activity).showPreviewDialog(
                body,
                spoilerText,
                {
                    startNotePostWorkerAndFinishActivity(body, spoilerText, draftKey)
                },
                {
                    // プレビューキャンセル時に draft を削除
                    logger.dd { "プレビューキャンセルのため下書き削除: $draftKey" }
                    activity.draftPresenter.deleteDraft(draftKey)
                },
            )
        } else {
            // 広告確認ダイアログを表示
            activity.publishDelegate.showAdConfirmDialog {
                startNotePostWorkerAndFinishActivity(body, spoilerText, draftKey)
            }
        }
    }
}
