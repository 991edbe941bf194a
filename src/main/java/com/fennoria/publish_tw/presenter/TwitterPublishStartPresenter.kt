/*
 * Checks the tweet typed in TwitterPublishActivity, saves it as a draft, and hands it to
 * TwitterPublishWorker as WorkManager input data. startPublish first rejects a post with no body
 * and no attachments, then a weighted length over 280. Each rejection shows a toast and stops.
 * When the post passes, the keyboard is hidden and the draft is saved. An optional preview dialog
 * comes next, then the ad confirmation dialog, and only after both does
 * startWorkerAndFinishActivity run. Cancelling the preview deletes the draft that was just saved.
 */
package com.fennoria.publish_tw.presenter

import android.widget.EditText
import android.widget.Toast

import androidx.work.Data

import com.fennoria.core_tw.util.TwitterTextUtil
import com.fennoria.publish_common.R
import com.fennoria.publish_tw.TwitterPublishActivity
import com.fennoria.publish_tw.worker.TwitterPublishWorker
import com.fennoria.shared_core.TPConfig

import jp.quasatro.util.SoftKeyboardUtil

class TwitterPublishStartPresenter(private val activity: TwitterPublishActivity) {
    private val logger = activity.logger

    /**
     * 投稿準備完了時に呼び出される。
     *
     * ここからワーカーを起動し、メイン画面などへ戻る。
     */
    private fun startWorkerAndFinishActivity(body: String, draftKey: Long) {
        logger.ii("input text : body[$body]")

        // ワーカー起動
        val param = Data.Builder()
            .putLong("DRAFT_KEY", draftKey)
            .putString("SCREEN_NAME", activity.mScreenName?.rawValue)
            .putString("TEXT", body)
            .putString("ATTACHMENT_URL", activity.mReplyData.attachmentUrl)
            .putLong("IN_REPLY_TO_STATUS_ID", activity.mReplyData.inReplyToStatusId)
            .build()
        TwitterPublishWorker.startWork(activity, param)

        // ライブツイート用ハッシュタグ抽出
        activity.publishDelegate.extractHashtagsForLiveTweetMode(body)

        // ワーカー開始完了
        activity.publishDelegate.onPostWorkerStarted(draftKey)
    }

    /**
     * 投稿開始
     */
    fun startPublish() {

        val editView = activity.findViewById<EditText>(R.id.body_edit)
        val body = editView.text.toString()

        // 入力チェック
        if (body.isEmpty() && activity.mFileAttachDelegate.attachedFileCount == 0) {
            // 本文無し＆添付無し
            Toast.makeText(activity, com.fennoria.public_resource.R.string.publish_input_body, Toast.LENGTH_SHORT).show()
            return
        }

        // 本文の長さチェック
        val length = TwitterTextUtil.countTweetLength(body)
        logger.dd { "length[$length], text[$body]" }
        // The limit is always 280 as counted by countTweetLength. The config flag only picks which
        // number, 280 or 140, appears in the error text.
        if (length > 280) {
            val formatString = activity.getString(
                com.fennoria.public_resource.R.string.publish_body_length_error,
                if (TPConfig.countTweetAs280.value) 280 else 140
            )
            Toast.makeText(activity, formatString, Toast.LENGTH_SHORT).show()
            return
        }

        // ソフトキーボード消去
        activity.currentFocus?.let { SoftKeyboardUtil.hideSoftKeyboard(activity, it) }

        // 投稿開始時点で下書き保存する
        val draftKey = activity.draftPresenter.saveToDraft()
        logger.dd { "saved draft key[$draftKey]" }

        // ツイート確認ダイアログの有無でアクションを分岐
        if (TPConfig.showTweetConfirmDialog.value) {
            // ツイート確認ダイアログ
            val presenter = TwitterPublishPreviewDialogPresenter(activity)
            presenter.showPreviewDialog(
                body,
                {
                    activity.publishDelegate.showAdConfirmDialog {
                        startWorkerAndFinishActivity(body, draftKey)
                    }
                },
                {
                    // 書きかけの下書きを削除する
                    logger.dd { "プレビューキャンセルのため下書き削除: $draftKey" }
                    activity.draftPresenter.deleteDraft(draftKey)
                })
        } else {
            // 確認ダイアログなし
            activity.publishDelegate.showAdConfirmDialog {
                startWorkerAndFinishActivity(body, draftKey)
            }
        }
    }
}
