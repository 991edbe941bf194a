/*
 * Starts posting a composed tweet. startTweet checks the input, saves a draft, then goes through
 * an optional preview dialog and the ad confirmation before the posting worker is enqueued. The
 * draft is saved before any dialog appears and is deleted only when the preview is cancelled. The
 * text and draft key are captured once, so edits made while a dialog is open are not what gets
 * posted.
 */
package com.fennoria.publish_tw.presenter

import android.widget.EditText
import android.widget.Toast
import androidx.work.Data
import com.fennoria.core_tw.util.TwitterTextUtil
import com.fennoria.publish_common.R
import com.fennoria.publish_tw.TweetComposeActivity
import com.fennoria.publish_tw.worker.TweetPostWorker
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.SoftKeyboardUtil

class TweetStartPresenter(private val activity: TweetComposeActivity) {
    private val logger = activity.logger

    /**
     * Packs the screen name (possibly null), text, attachment URL and reply id under the draft key
     * for TweetPostWorker. The live-tweet hashtags are then extracted, and the delegate is told
     * that the worker has started for that draft.
     */
    private fun startTweetPostWorkerAndFinishActivity(text: String, draftKey: Long) {
        logger.ii("input text : body[$text]")

        // 投稿処理のワーカーを起動
        val inputData = Data.Builder()
            .putLong("DRAFT_KEY", draftKey)
            .putString("SCREEN_NAME", activity.mScreenName?.rawValue)
            .putString("TEXT", text)
            .putString("ATTACHMENT_URL", activity.mReplyData.attachmentUrl)
            .putLong("IN_REPLY_TO_STATUS_ID", activity.mReplyData.inReplyToStatusId)
            .build()

        // ワーカーの実行
        TweetPostWorker.startWork(activity, inputData)

        // ライブツイートモード用のハッシュタグ抽出
        activity.publishDelegate.extractHashtagsForLiveTweetMode(text)

        // ワーカー起動終了
        activity.publishDelegate.onPostWorkerStarted(draftKey)
    }

    fun startTweet() {
        // 入力されたテキストを取得する
        val editText = activity.findViewById<EditText>(R.id.body_edit)!!
        // An empty body is accepted only when at least one file is attached.
        val text = editText.text.toString()

        // 入力チェック
        if (text.isEmpty() && activity.mFileAttachDelegate.attachedFileCount == 0) {
            Toast.makeText(activity, com.fennoria.public_resource.R.string.write_view_input_body, Toast.LENGTH_SHORT).show()
            return
        }

        // 文字数チェック
        val length = TwitterTextUtil.countTweetLength(text)
        logger.dd { "length[$length], text[$text]" }
        // Rejection always uses 280; countTweetAs280 only chooses whether 280 or 140 appears in
        // the error message. For example, a length of 300 with the setting off is rejected with a
        // message naming 140.
        if (length > 280) {
            val countTweetAs280 = TPConfig.countTweetAs280.value
            val maxLength = if (countTweetAs280) {
                280
            } else {
                140
            }
            val errorMessage = activity.getString(com.fennoria.public_resource.R.string.write_view_body_length_error, maxLength)
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show()
            return
        }

        // ソフトキーボードが出てたら消す
        activity.currentFocus?.also {
            SoftKeyboardUtil.hideSoftKeyboard(activity, it)
        }

        // 入力された本文を下書き保存
        val draftKey = activity.draftPresenter.saveToDraft()
        logger.dd { "saved draft key[$draftKey]" }

        // プレビュー
        if (TPConfig.showTweetConfirmDialog.value) {
            // OK leads to the ad confirmation and then to posting. Cancel deletes the draft that
            // was just saved.
            PreviewTweetDialogPresenter(activity).showPreviewDialog(
                text,
                {
                    // OK
                    activity.publishDelegate.showAdConfirmDialog {
                        startTweetPostWorkerAndFinishActivity(text, draftKey)
                    }
                },
                {
                    // キャンセル
                    logger.dd { "プレビューキャンセルのため下書き削除: $draftKey" }
                    activity.draftPresenter.deleteDraft(draftKey)
                }
            )
        } else {
            // 広告確認ダイアログを経て投稿
            activity.publishDelegate.showAdConfirmDialog {
                startTweetPostWorkerAndFinishActivity(text, draftKey)
            }
        }
    }
}
