/*
 * Validates a Misskey note typed in MisskeyPublishActivity and hands it to the background
 * MisskeyPublishWorker. startPublish reads the body and the optional spoiler text from the screen,
 * rejects empty or over-long input with a toast, hides the keyboard and saves a draft before
 * asking anything. The draft key then goes either through a preview dialog or through the ad
 * confirmation to startWorkerAndFinishActivity. That method packs the account, text and reply
 * settings from activity.mReplyData into WorkManager input data and starts the worker.
 */
package com.fennoria.publish_mky.presenter

import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.work.Data

import com.fennoria.core_fediverse.util.MkyTextCounter
import com.fennoria.publish_fediverse.R
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.publish_mky.MisskeyPublishActivity
import com.fennoria.publish_mky.worker.MisskeyPublishWorker
import com.fennoria.shared_core.TPConfig

import jp.quasatro.util.MyLog
import jp.quasatro.util.SoftKeyboardUtil

/**
 * Holds no state of its own: every value is read from the owning activity when a post is started.
 */
internal class MisskeyPublishStartPresenter(
    private val activity: MisskeyPublishActivity
) {
    private val logger = activity.logger

    /**
     * Called only after the user has confirmed. The draftKey is sent as DRAFT_KEY, so the worker
     * and the later onPostWorkerStarted call refer to the same saved draft.
     */
    private fun startWorkerAndFinishActivity(text: String, spoilerText: String, draftKey: Long) {
        logger.ii("input text : body[$text]")
        val inputData = Data.Builder()
        inputData.putLong("DRAFT_KEY", draftKey)
        inputData.putString("ACCOUNT_ID", activity.myAccountIdWIN.accountId.rawValue) // アカウントID
        inputData.putString("ACCOUNT_SCREEN_NAME", activity.mScreenNameWIN.screenName.rawValue) // 対象ユーザ名
        inputData.putString("ACCOUNT_INSTANCE_NAME", activity.mScreenNameWIN.instanceName.rawValue) // 対象インスタンス名
        inputData.putString("TEXT", text)
        // A quote and a reply are exclusive: when quoteId is set, IN_REPLY_TO_STATUS_ID is never
        // written, even if a reply target exists.
        if (activity.mReplyData.quoteId != null) {
            inputData.putString("QUOTE_ID", activity.mReplyData.quoteId!!)
        } else {
            inputData.putString("IN_REPLY_TO_STATUS_ID", activity.mReplyData.inReplyToStatusId)
        }
        if (activity.mReplyData.channelId != null) {
            inputData.putString("CHANNEL_ID", activity.mReplyData.channelId!!)
        }
        inputData.putString("VISIBILITY_VALUE", activity.mReplyData.visibility.rawValue)
        // A spoiler always forces SENSITIVE to true. The user's sensitive flag is only sent when
        // the spoiler is off.
        if (activity.mReplyData.spoilerEnabled) {
            inputData.putString("SPOILER_TEXT", spoilerText)
            inputData.putBoolean("SENSITIVE", true)
        } else {
            inputData.putBoolean("SENSITIVE", activity.mReplyData.sensitive)
        }
        inputData.putBoolean("LOCAL_ONLY", activity.mReplyData.localOnly)
        MisskeyPublishWorker.startWork(activity, inputData.build())

        // 今すぐ呟くモードの場合は、ハッシュタグをピックアップ
        activity.publishDelegate.extractHashtagsForLiveTweetMode(text)

        // 常に終了
        activity.publishDelegate.onPostWorkerStarted(draftKey)
    }

    /**
     * Entry point for the send action. It returns early, with a toast and no draft saved, on empty
     * or over-long input.
     */
    fun startPublish() {
        val body = (activity.findViewById<View>(R.id.body_edit) as EditText).text.toString()
        // Attachments alone are enough: an empty body with one attached file passes this check.
        if (body.isEmpty() && activity.mFileAttachDelegate.attachedFileCount == 0) {
            Toast.makeText(activity, PublicResourceR.string.publish_input_body, Toast.LENGTH_SHORT).show()
            return
        }

        val spoilerEdit = activity.binding.spoilerEdit
        var spoilerText = ""
        // The spoiler field is read only when spoilers are enabled. Hidden spoiler text is neither
        // counted nor sent.
        if (activity.mReplyData.spoilerEnabled) {
            spoilerText = spoilerEdit.text.toString()
        }
        MyLog.dd("spoiler text : [$spoilerText]")

        // 文字数カウント
        val length = MkyTextCounter().countNoteLength(body, spoilerText)
        logger.dd { "length[$length], text[$body]" }
        // The check is strictly greater-than. With a limit of 3000, a count of exactly 3000 is
        // accepted and 3001 is refused.
        if (length > activity.serverNoteLengthLimit) {
            val msg = activity.getString(PublicResourceR.string.publish_body_length_error, activity.serverNoteLengthLimit)
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            return
        }

        // ソフトキーボードを隠す
        val view = activity.currentFocus
        if (view != null) {
            SoftKeyboardUtil.hideSoftKeyboard(activity, view)
        }

        // ドラフトに保存
        val draftKey = activity.draftPresenter.saveToDraft()
        // The draft exists before any dialog opens, so cancelling the preview has to delete it
        // again.
        logger.dd { "saved draft key[$draftKey]" }

        // Both branches end in the same startWorkerAndFinishActivity call. They differ only in
        // which dialog the user must pass first.
        if (TPConfig.showTweetConfirmDialog.value) {
            // 確認あり
            val dialogPresenter = MisskeyPublishPreviewDialogPresenter(activity)
            dialogPresenter.showPreviewDialog(
                text = body,
                spoilerText = spoilerText,
                doPositive = {
                    startWorkerAndFinishActivity(body, spoilerText, draftKey)
                },
                doNegative = {
                    logger.dd { "プレビューキャンセルのため下書き削除: $draftKey" }
                    activity.draftPresenter.deleteDraft(draftKey)
                },
            )
        } else {
            // 確認なし
            activity.publishDelegate.showAdConfirmDialog {
                // Runs only if the ad confirmation callback fires. Otherwise the saved draft
                // simply stays.
                startWorkerAndFinishActivity(body, spoilerText, draftKey)
            }
        }
    }
}
