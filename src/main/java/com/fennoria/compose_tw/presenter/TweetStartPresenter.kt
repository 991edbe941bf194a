/*
 * Validates the compose screen's body text and hands the post off to a background worker.
 * startTweet reads the body field, rejects empty or over-long input with a toast, hides the soft
 * keyboard, then routes through an optional preview dialog and the ad confirmation dialog. Only
 * the confirmation callback reaches startTweetPostWorkerAndFinishActivity. That method saves a
 * draft first, so the worker receives the draft key along with the text and reply data.
 */
package com.fennoria.compose_tw.presenter

import android.widget.EditText
import android.widget.Toast

import androidx.work.Data

import com.fennoria.compose.R
import com.fennoria.compose_tw.TweetComposeActivity
import com.fennoria.compose_tw.worker.TweetPostWorker
import com.fennoria.core_tw.util.TwitterTextUtil
import com.fennoria.shared_core.TPConfig

import jp.quasatro.util.MyLogger
import jp.quasatro.util.SoftKeyboardUtil

class TweetStartPresenter(
    private val activity: TweetComposeActivity
) {
    private val logger: MyLogger = activity.logger

    /**
     * The draft is saved before the worker input is built because the returned key goes to the
     * worker as DRAFT_KEY and is also reported to onPostWorkerStarted.
     */
    private fun startTweetPostWorkerAndFinishActivity(inputText: String) {
        logger.ii("input text : body[$inputText]")
        // 非同期でツイート投稿
        val key = activity.draftPresenter.saveToDraft()
        logger.dd("saved draft key[$key]")

        val inputData = Data.Builder()
            .putLong("DRAFT_KEY", key)
            .putString("SCREEN_NAME", activity.mScreenName?.rawValue)
            .putString("TEXT", inputText)
            .putString("ATTACHMENT_URL", activity.mReplyData.attachmentUrl)
            .putLong("IN_REPLY_TO_STATUS_ID", activity.mReplyData.inReplyToStatusId)
            .build()
        TweetPostWorker.startWork(activity, inputData)
        activity.composeDelegate.extractHashtagsForLiveTweetMode(inputText)
        activity.composeDelegate.onPostWorkerStarted(key)
    }

    fun startTweet() {
        val inputText = activity
            .findViewById<EditText>(R.id.body_edit)
            .text.toString()

        // Empty text is still accepted when at least one file is attached.
        if (inputText.isEmpty() &&
            activity.mFileAttachDelegate.attachedFileCount == 0) {
            Toast.makeText(activity, com.fennoria.public_resource.R.string.write_view_input_body, Toast.LENGTH_SHORT).show()
            return
        }

        // 文字数チェック
        val length = TwitterTextUtil.countTweetLength(inputText)
        logger.dd("length[$length], text[$inputText]")
        val maxLength = 280
        // The check always uses 280. Only the number shown in the message switches to 140 when
        // countTweetAs280 is off.
        if (length > maxLength) {
            // 表示上の上限値は設定に合わせる
            val msg = activity.getString(
                com.fennoria.public_resource.R.string.write_view_body_length_error,
                if (TPConfig.countTweetAs280.value) maxLength else 140
            )
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            return
        }


        // キーボードを隠す
        val view = activity.currentFocus
        if (view != null) {
            SoftKeyboardUtil.hideSoftKeyboard(activity, view)
        }

        // 投稿設定でプレビューダイアログを表示する
        if (TPConfig.showTweetConfirmDialog.value) {
            // 投稿設定 - プレビューダイアログを表示
            val presenter = PreviewTweetDialogPresenter(activity)
            // The preview's OK callback does not post directly; it goes through the same ad
            // confirmation as the no-preview branch below.
            presenter.showPreviewDialog(
                inputText
            ) {
                // onOk
                activity.composeDelegate.showAdConfirmDialog { startTweetPostWorkerAndFinishActivity(inputText) }
            }

        } else {
            // プレビューダイアログなし
            activity.composeDelegate.showAdConfirmDialog { startTweetPostWorkerAndFinishActivity(inputText) }
        }
    }
}
