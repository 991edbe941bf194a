/*
 * Checks a compose screen's Bluesky post and hands it to a background worker. The path runs from
 * startPost into startPostIn. That function checks the body, its length and, for a video, the
 * duration, the file size and the server's upload limits. Any failed check shows a toast or dialog
 * and returns before anything is saved. After the checks pass, a draft is saved and either a
 * preview dialog or an ad confirmation runs. Its callback packs the post into WorkManager Data,
 * starts BlueskyPostWorker, and tells the publish delegate that the worker is running.
 */
package com.fennoria.publish_bsky.presenter

import android.media.MediaMetadataRetriever
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.work.Data
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.util.BsTextCounter
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.publish_bsky.BlueskyPostComposeActivity
import com.fennoria.publish_bsky.worker.BlueskyPostWorker
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.SoftKeyboardUtil
import jp.quasatro.util.toCommaSeparatedString
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.ATProtocolException
import work.socialhub.kbsky.api.entity.app.bsky.video.VideoGetUploadLimitsRequest
import work.socialhub.kbsky.api.entity.app.bsky.video.VideoGetUploadLimitsResponse

/**
 * Keeps no state of its own beyond the activity reference, so every value is read from the
 * activity at the moment it is needed.
 */
class BlueskyPostStartPresenter(
    private val activity: BlueskyPostComposeActivity,
) {
    private val logger = activity.logger

    /**
     * Returns the server's limits, or null once an error dialog has been shown; callers treat null
     * as already reported.
     */
    private suspend fun checkVideoUploadLimits(): VideoGetUploadLimitsResponse? {
        try {
            val progressDialog = ProgressDialogSupport()
            // The inner try/finally closes the progress dialog on success, on failure and on
            // cancellation, before the outer catch decides what to show.
            val uploadLimits = try {
                progressDialog.show(activity, "Loading...")
                withContext(Dispatchers.IO) {
                    // Runs on the IO dispatcher so the network request stays off the main thread;
                    // the request uses the activity's current account.
                    Bsky4JUtil.executeWithAutoRetry(activity.myAccountIdWIN, logger) {
                        (it.bluesky.video().getUploadLimits(VideoGetUploadLimitsRequest(it.authProvider)).data)
                    }
                }
            } finally {
                progressDialog.close()
            }
            logger.ii("uploadLimits: $uploadLimits")

            // A successful response can still refuse the upload; only this case reports the
            // server's own message, error and daily video count.
            if (!uploadLimits.canUpload) {
                // エラー表示
                logger.ee("動画のアップロードが制限されています: $uploadLimits")

                // Each present field is appended on its own line with a leading newline. For
                // example, error "limit" and remainingDailyVideos 0 give "\nlimit\nremaining daily
                // videos=0". If every field is null, the string is empty.
                val message = StringBuilder()
                uploadLimits.message?.let { message.append("\n$it") }
                uploadLimits.error?.let { message.append("\n$it") }
                uploadLimits.remainingDailyVideos?.let { remainingDailyVideos ->
                    message.append("\n" + "remaining daily videos=$remainingDailyVideos")
                }

                val errorMessage = activity.getString(R.string.video_upload_limit_error, message.toString())
                showErrorMessage(errorMessage)

                return null
            }

            return uploadLimits

        } catch (e: Exception) {
            // Rethrown so that coroutine cancellation, such as the activity going away, is not
            // turned into an error dialog.
            if (e is CancellationException) throw e
            // エラー表示
            logger.ee("動画のアップロード制限の取得に失敗しました", e)

            val message = when (e) {
                is ATProtocolException -> {
                    logger.ee("status: ${e.status}")
                    logger.ee("response.message: ${e.response?.message}")
                    logger.ee("response.error: ${e.response?.error}")

                    val message = StringBuilder()
                    // The "uploads_disabled" error code gets a localized explanation ahead of the
                    // raw server details.
                    if (e.response?.error == "uploads_disabled") {
                        val disabledMessage = activity.getString(R.string.video_upload_limit_error_uploads_disabled)
                        message.append("\n$disabledMessage")
                    }
                    // The status goes first, then the error code on the same line, then the
                    // message. An example shape is "\n<status>: uploads_disabled\n<message>".
                    e.status?.let { status -> message.append("\n$status: ") }
                    e.response?.let { response ->
                        response.error?.let { message.append(it) }
                        response.message?.let { msg -> message.append("\n$msg") }
                    }
                    message.toString()
                }
                else -> {
                    // Any exception other than a protocol error falls back to its own message
                    // text.
                    e.message ?: "Unknown error"
                }
            }

            val errorMessage = activity.getString(R.string.video_upload_limit_error, message)
            showErrorMessage(errorMessage)

            return null
        }
    }

    /**
     * Shows a dialog with a single OK button and no callback; the posting flow has already
     * returned by the time the user dismisses it.
     */
    private fun showErrorMessage(errorMessage: String) {
        val dialog = activity.createIconAlertDialogBuilderFromIconProvider()
        dialog.setMessage(errorMessage)
        dialog.setPositiveButton(com.fennoria.common.R.string.common_ok)
        dialog.show()
    }

    /**
     * Every early return here happens before saveToDraft, so a rejected post leaves no draft
     * behind.
     */
    private suspend fun startPostIn() {
        val text = activity.binding.bodyEdit.text.toString()
        // An empty body is allowed as long as something is attached.
        if (text.isEmpty() && activity.mFileAttachDelegate.attachedFileCount == 0) {
            Toast.makeText(activity, R.string.write_view_input_body, Toast.LENGTH_SHORT).show()
            return
        }

        // 文字数チェック
        val textCount = BsTextCounter().getTextCountAsInt(text)
        logger.dd { "length[$textCount], text[$text]" }
        // The comparison is strictly greater, so a post of exactly postLengthLimit characters
        // passes.
        if (textCount > activity.postLengthLimit) {
            val message = activity.getString(
                R.string.write_view_body_length_error,
                activity.postLengthLimit
            )
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            return
        }

        // ソフトキーボードを閉じる
        activity.currentFocus?.let { view ->
            SoftKeyboardUtil.hideSoftKeyboard(activity, view)
        }

        //--------------------------------------------------------------------------------
        // 添付画像の情報を取得
        //--------------------------------------------------------------------------------
        if (activity.mFileAttachDelegate.attachedFileCount > 0) {
            // Only the first attachment is inspected; any later attachments skip these video
            // checks.
            val attachMediaFile = activity.mFileAttachDelegate.mAttachedFiles[0]
            if (!attachMediaFile.isVideo()) {
                // 動画でなければ何もしない
            } else {
                // 動画の場合は、再生時間やサイズの検査を実施する

                // アプロード前の制限ありサイズチェック
                val maxDurationMs = 60000L
                // The duration check below uses >=, so a 60,000 ms clip is rejected while 59,999
                // ms passes. The size check uses >, so 50,000,000 bytes passes and 50,000,001 does
                // not.
                val maxFileSize = 50000000L
                // If the duration key is missing or is not a number, durationMs becomes null and
                // the duration check is skipped rather than failing.
                val durationMs = try {
                    withContext(Dispatchers.IO) {
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(attachMediaFile.fullPath())
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                ?.toLongOrNull()
                        } finally {
                            // Released in finally so the retriever is freed even when
                            // setDataSource throws.
                            retriever.release()
                        }
                    }
                } catch (e: Exception) {
                    logger.ee("動画のサイズ取得に失敗しました", e)

                    // エラー表示
                    val errorMessage = "Failed to get video info: ${e.message}"
                    showErrorMessage(errorMessage)

                    return
                }
                logger.ii("duration: $durationMs ms")

                // The local duration and size checks run before the network call, so the server is
                // only asked about a video that already passes them.
                if (durationMs != null && durationMs >= maxDurationMs) {
                    // 制限時間を超えている場合はエラー
                    // エラー表示
                    val errorMessage = activity.getString(R.string.video_upload_limit_error_duration)
                    showErrorMessage(errorMessage)

                    return
                }

                // ファイルサイズが50MBを超える場合はエラー
                val fileSize = attachMediaFile.toFile().length()
                if (fileSize > maxFileSize) {
                    // 制限サイズを超えている場合はエラー
                    // エラー表示
                    val fileSizeString = fileSize.toCommaSeparatedString
                    val maxFileSizeString = maxFileSize.toCommaSeparatedString
                    val errorMessage = activity.getString(R.string.video_upload_limit_error_file_size, fileSizeString, maxFileSizeString)
                    showErrorMessage(errorMessage)

                    return
                }

                // 動画投稿の制限情報取得
                val uploadLimits = checkVideoUploadLimits()
                if (uploadLimits == null) {
                    // エラー表示 -- すでに表示済みなので何もしない
                    return
                }
                // remainingDailyBytes is only logged and is not compared with fileSize.
                val remainingDailyBytes = uploadLimits.remainingDailyBytes
                val remainingDailyBytesString = remainingDailyBytes?.toCommaSeparatedString

                logger.ii("durationMs: $durationMs, fileSize[$fileSize], uploadLimits[$remainingDailyBytesString]")
            }
        }

        // The draft is saved before confirmation. The same key goes to the worker on confirm, or
        // to deleteDraft if the preview is canceled.
        val draftAutoSaveTableKey = activity.draftPresenter.saveToDraft()
        logger.dd { "saved draft key[$draftAutoSaveTableKey]" }

        //--------------------------------------------------------------------------------
        // プレビュー表示または即実行
        //--------------------------------------------------------------------------------
        if (TPConfig.showTweetConfirmDialog.value) {
            // プレビューを開く
            PreviewBlueskyPostDialogPresenter(activity)
                .showPreviewDialog(text,
                    onDialogConfirmed = {
                        logger.dd { "ポスト開始" }
                        startPostWorkerAndFinishActivity(text, draftAutoSaveTableKey)
                    },
                    onDialogCanceled = {
                        // プレビューをキャンセルしたので Worker を呼ばない。
                        // 下書きを削除する
                        logger.dd { "プレビューキャンセルのため下書き削除: $draftAutoSaveTableKey" }
                        activity.draftPresenter.deleteDraft(draftAutoSaveTableKey)
                    }
                )
        } else {
            // プレビューを開かずに即実行
            activity.publishDelegate.showAdConfirmDialog {
                // The worker starts only when showAdConfirmDialog invokes this callback; this path
                // has no cancel branch that deletes the draft.
                startPostWorkerAndFinishActivity(text, draftAutoSaveTableKey)
            }
        }
    }

    /**
     * The worker reads every setting from the Data keys below. Reply URI, quote URI, sensitive
     * label and langs may be null, which leaves those entries without a value.
     */
    private fun startPostWorkerAndFinishActivity(text: String, draftAutoSaveTableKey: Long) {
        logger.ii("input text : body[$text]")

        // ポスト処理（Worker起動）
        val workData = Data.Builder()
            .putLong("DRAFT_KEY", draftAutoSaveTableKey)
            .putString("ACCOUNT_ID", activity.myAccountIdWIN.accountId.rawValue)
            .putString("ACCOUNT_SCREEN_NAME", activity.mScreenNameWIN.screenName.rawValue)
            .putString("ACCOUNT_INSTANCE_NAME", activity.mScreenNameWIN.instanceName.rawValue)
            .putString("TEXT", text)
            .putString("IN_REPLY_TO_POST_URI", activity.mReplyData.inReplyToPostUri)
            .putString("QUOTE_URI", activity.mReplyData.quoteUri)
            .putString("SENSITIVE_LABEL", activity.mReplyData.sensitiveType?.rawValue)
            .putString("LANGS", activity.mReplyData.langs)
            .putString("THREADGATE_TYPE", activity.mReplyData.threadgateValue.type.value)
            .putBoolean("DISABLE_QUOTE", activity.mReplyData.disableQuote)
            .putBoolean("SUBSCRIBED_MONTHLY_PACK", activity.publishDelegate.billingDelegate.subscribedMonthlyPack)
            .build()
        // The worker is started first, then live-tweet hashtags are taken from the same text, and
        // onPostWorkerStarted receives the draft key last.
        BlueskyPostWorker.startWork(activity, workData)

        // ライブツイートのハッシュタグ抽出
        activity.publishDelegate.extractHashtagsForLiveTweetMode(text)

        // Worker投げたので終了
        activity.publishDelegate.onPostWorkerStarted(draftAutoSaveTableKey)
    }

    /**
     * This is the public entry point. Launching in the activity's lifecycleScope cancels the
     * checks if the activity is destroyed, and checkVideoUploadLimits lets that cancellation pass
     * through.
     */
    fun startPost() {
        activity.lifecycleScope.launch {
            startPostIn()
        }
    }
}
