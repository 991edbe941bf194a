/*
 * Checks the compose screen's input and hands the post to a background worker. startPublish reads
 * the body and spoiler text from the activity's binding. It rejects a post with no text and no
 * attachments, and one over the instance length limit, then hides the keyboard and saves a draft.
 * After that it shows either a preview dialog or the ad confirm dialog, and each confirm path
 * calls startWorkerAndFinishActivity. That method packs the activity's reply data and account into
 * WorkManager Data, starts MastodonPublishWorker and notifies publishDelegate, with the draft key
 * tying the draft, worker input and idempotency key together.
 */
package com.fennoria.publish_mst.presenter

import android.widget.Toast

import androidx.work.Data

import com.fennoria.core_fediverse.util.MstTextCounter
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.publish_mst.MastodonPublishActivity
import com.fennoria.publish_mst.worker.MastodonPublishWorker
import com.fennoria.shared_core.TPConfig

import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SoftKeyboardUtil

class MastodonPublishStartPresenter(
    private val activity: MastodonPublishActivity,
) {
    private val logger: MyLogger = activity.logger
    /**
     * Reads mReplyData and the account fields at call time, so it runs only after a dialog
     * confirms. It expects the key that saveToDraft returned for this same text.
     */
    private fun startWorkerAndFinishActivity(
        text: String,
        spoilerText: String,
        draftKey: Long,
    ) {
        logger.ii("input text : body[$text]")

        // 投稿Worker起動
        val workRequest = Data.Builder().also {
            it.putString("EDIT_STATUS_ID", activity.mReplyData.editStatusId)

            it.putLong("DRAFT_KEY", draftKey)

            // 冪等キーを追加
            it.putString("IDEMPOTENCY_KEY", "tp_$draftKey")

            it.putString("ACCOUNT_ID", activity.myAccountIdWIN.accountId.rawValue)
            it.putString("ACCOUNT_SCREEN_NAME", activity.mScreenNameWIN.screenName.rawValue)
            it.putString("ACCOUNT_INSTANCE_NAME", activity.mScreenNameWIN.instanceName.rawValue)

            it.putString("TEXT", text)
            val quoteId = activity.mReplyData.quoteId
            // A quote and a reply are exclusive here: when a quote id exists,
            // IN_REPLY_TO_STATUS_ID is never put.
            if (quoteId != null) {
                it.putString("QUOTE_ID", quoteId)
            } else {
                it.putString("IN_REPLY_TO_STATUS_ID", activity.mReplyData.inReplyToStatusId)
            }
            it.putString("VISIBILITY_VALUE", activity.mReplyData.visibility.value)
            // A non-empty spoiler always forces SENSITIVE to true. A spoiler that is enabled but
            // empty falls through to the user's own sensitive flag and sends no SPOILER_TEXT.
            if (activity.mReplyData.spoilerEnabled && spoilerText.isNotEmpty()) {
                // 内容警告テキストあり
                it.putString("SPOILER_TEXT", spoilerText)
                it.putBoolean("SENSITIVE", true)
            } else {
                it.putBoolean("SENSITIVE", activity.mReplyData.sensitive)
            }
        }.build()
        // The worker is started before the hashtag and started callbacks run, so those callbacks
        // see a post already queued.
        MastodonPublishWorker.startWork(activity, workRequest)
        // ライブツイートモード用にハッシュタグを抽出
        activity.publishDelegate.extractHashtagsForLiveTweetMode(text)
        activity.publishDelegate.onPostWorkerStarted(draftKey)
    }

    fun startPublish() {
        val binding = activity.binding
        val text = binding.bodyEdit.text.toString()
        // The check uses the raw text, so a body of only spaces passes as non-empty.
        if (text.isEmpty() &&
            activity.mFileAttachDelegate.attachedFileCount == 0
        ) {
            // テキストがなくて、ファイル添付もなければ、エラーを表示して戻る
            Toast.makeText(activity, PublicResourceR.string.publish_input_body, Toast.LENGTH_SHORT).show()
            return
        }

        // When the spoiler is off this is the empty string, so hidden spoiler text is neither
        // counted nor sent.
        val spoilerEdit = with(binding) {
            if (activity.mReplyData.spoilerEnabled) {
                spoilerEdit.text.toString()
            } else {
                ""
            }
        }
        MyLog.dd("spoiler text : [$spoilerEdit]")

        // 文字数チェック
        val length = MstTextCounter().countTootLength(text, spoilerEdit)
        logger.dd { "length[$length], text[$text]" }
        // A length equal to the limit is allowed: with a limit of 500, length 500 passes and 501
        // shows the error.
        if (length > activity.instanceTootLengthLimit) {
            // 文字数が長すぎる場合はエラーを表示して戻る
            Toast.makeText(
                activity,
                activity.getString(PublicResourceR.string.publish_body_length_error, activity.instanceTootLengthLimit),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // キーボード制御
        activity.currentFocus?.let {
            SoftKeyboardUtil.hideSoftKeyboard(activity, it)
        }

        // 送信前に下書き保存
        val draftKey = activity.draftPresenter.saveToDraft()
        logger.dd { "saved draft key[$draftKey]" }

        // 確認ダイアログ表示設定が有効なら確認ダイアログを表示
        val showConfirm = TPConfig.showTweetConfirmDialog.value
        if (showConfirm) {
            // 一度確認ダイアログ出す場合
            MastodonPublishPreviewDialogPresenter(activity).showPreviewDialog(
                text,
                spoilerEdit,
                {
                    startWorkerAndFinishActivity(text, spoilerEdit, draftKey)
                },
                {
                    // プレビューキャンセルの場合は下書き削除
                    logger.dd { "プレビューキャンセルのため下書き削除: $draftKey" }
                    // Only the preview cancel deletes the draft. A confirmed post keeps the draft,
                    // and the worker receives its key.
                    activity.draftPresenter.deleteDraft(draftKey)
                }
            )
        } else {
            // 広告ダイアログチェック後にワーカー起動
            activity.publishDelegate.showAdConfirmDialog {
                startWorkerAndFinishActivity(text, spoilerEdit, draftKey)
            }
        }
    }
}
