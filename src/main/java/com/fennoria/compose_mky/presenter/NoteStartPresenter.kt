/*
 * Runs the send action of the note compose screen. startNote checks the body, the attachments and
 * the server length limit, then hides the soft keyboard. It then shows either a preview dialog or
 * the ad confirm dialog, depending on TPConfig.showTweetConfirmDialog. Only the confirm callback
 * of either dialog reaches startNotePostWorkerAndFinishActivity. That method saves the draft,
 * packs the account and the mReplyData options into WorkManager Data, starts NotePostWorker and
 * then tells composeDelegate that posting has begun. The body and spoiler strings are read once in
 * startNote and passed along, so the text posted is the text present when startNote ran.
 */
package com.fennoria.compose_mky.presenter

import android.widget.EditText
import android.widget.Toast

import androidx.work.Data

import com.fennoria.compose_fediverse.R
import com.fennoria.compose_mky.NoteComposeActivity
import com.fennoria.compose_mky.worker.NotePostWorker
import com.fennoria.core_fediverse.util.MkyTextCounter
import com.fennoria.shared_core.TPConfig

import jp.quasatro.util.MyLog
import jp.quasatro.util.SoftKeyboardUtil

class NoteStartPresenter(private val activity: NoteComposeActivity)
{
    private val logger = activity.logger

    private fun startNotePostWorkerAndFinishActivity(
        tmpBody: String,
        tmpSpoilerText: String
    ) {
        logger.ii("input text : body[$tmpBody]")

        // 下書きに保存
        val draftKey = activity.draftPresenter.saveToDraft()
        logger.dd("saved draft key[$draftKey]")

        val inputData = Data.Builder().let { builder ->
            builder.putLong("DRAFT_KEY", draftKey)
            builder.putString("ACCOUNT_ID", activity.myAccountIdWIN.accountId.rawValue)
            builder.putString("ACCOUNT_SCREEN_NAME", activity.mScreenNameWIN.screenName.rawValue)
            builder.putString(
                "ACCOUNT_INSTANCE_NAME",
                activity.mScreenNameWIN.instanceName.rawValue
            )
            builder.putString("TEXT", tmpBody)
            // A quote takes precedence over a reply. When quoteId is set, QUOTE_ID is sent and
            // IN_REPLY_TO_STATUS_ID is left out, even if a reply target exists.
            if (activity.mReplyData.quoteId != null) {
                builder.putString("QUOTE_ID", activity.mReplyData.quoteId)
            } else {
                builder.putString(
                    "IN_REPLY_TO_STATUS_ID",
                    activity.mReplyData.inReplyToStatusId
                )
            }
            if (activity.mReplyData.channelId != null) {
                builder.putString("CHANNEL_ID", activity.mReplyData.channelId)
            }
            builder.putString("VISIBILITY_VALUE", activity.mReplyData.visibility.rawValue)
            // Turning the spoiler on forces SENSITIVE to true. With the spoiler off, the stored
            // sensitive flag is sent and no SPOILER_TEXT key is added.
            if (activity.mReplyData.spoilerEnabled) {
                builder.putString("SPOILER_TEXT", tmpSpoilerText)
                builder.putBoolean("SENSITIVE", true)
            } else {
                builder.putBoolean("SENSITIVE", activity.mReplyData.sensitive)
            }
            builder.putBoolean("LOCAL_ONLY", activity.mReplyData.localOnly)

            builder.build()
        }

        NotePostWorker.startWork(activity, inputData)

        activity.composeDelegate.extractHashtagsForLiveTweetMode(tmpBody)
        activity.composeDelegate.onPostWorkerStarted(draftKey)
    }

    fun startNote() {
        val bodyView = activity.findViewById<EditText>(R.id.body_edit)

        /*
         * 本文チェック
         */

        // 本文が入力されているか
        val tmpBody = bodyView.text.toString()
        // An empty body is allowed when at least one file is attached.
        if (tmpBody.isEmpty() && activity.mFileAttachDelegate.attachedFileCount == 0) {
            // 本文が空 かつ attachmentなし
            Toast.makeText(activity, com.fennoria.public_resource.R.string.write_view_input_body, Toast.LENGTH_SHORT).show()
            finish@ return
        }

        // spoiler text
        val tmpSpoilerText: String = if (activity.mReplyData.spoilerEnabled) {
            activity.binding.spoilerEdit.text.toString()
        } else {
            ""
        }
        MyLog.dd("spoiler text : [$tmpSpoilerText]")

        // 文字数チェック (テキストをカウントする、サーバ側の制限)
        val textCount = MkyTextCounter().countNoteLength(tmpBody, tmpSpoilerText)
        logger.dd("length[$textCount], text[$tmpBody]")
        if (textCount > activity.serverNoteLengthLimit) {
            val messageBase =
                activity.getString(com.fennoria.public_resource.R.string.write_view_body_length_error, activity.serverNoteLengthLimit)
            Toast.makeText(
                activity,
                messageBase,
                Toast.LENGTH_SHORT
            ).show()
            finish@ return
        }

        /*
         * 投稿開始
         */
        val focusedView = activity.currentFocus
        if (focusedView != null) {
            SoftKeyboardUtil.hideSoftKeyboard(activity, focusedView)
        }

        if (TPConfig.showTweetConfirmDialog.value) {
            // 確認ダイアログを表示してから投稿する
            PreviewNoteDialogPresenter(activity).showPreviewDialog(
                tmpBody,
                tmpSpoilerText
            ) {
                startNotePostWorkerAndFinishActivity(tmpBody, tmpSpoilerText)
            }
        } else {
            activity.composeDelegate.showAdConfirmDialog {
                startNotePostWorkerAndFinishActivity(tmpBody, tmpSpoilerText)
            }
        }
    }
}
