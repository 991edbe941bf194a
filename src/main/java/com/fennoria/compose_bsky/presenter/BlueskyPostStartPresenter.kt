/*
 * Checks a Bluesky post before posting and then hands it to a background worker. startPost
 * launches startPostIn on the activity's lifecycle scope. startPostIn runs its checks in order:
 * body or attachment present, text length, and for a first attachment that is a video, its
 * duration, its file size and the server's upload limits (via checkVideoUploadLimits). It then
 * shows a preview or ad confirmation dialog, whose callback calls startPostWorkerAndFinishActivity
 * to save a draft and start BlueskyPostWorker with packed input Data. Every failed check shows a
 * toast or an OK-only dialog and stops, so nothing later runs.
 */
package com.fennoria.compose_bsky.presenter

import android.media.MediaMetadataRetriever
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.work.Data
import com.fennoria.compose.model.AttachedMedia
import com.fennoria.compose_bsky.BlueskyPostComposeActivity
import com.fennoria.compose_bsky.worker.BlueskyPostWorker
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.util.BsTextCounter
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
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
 * Keeps no state of its own besides the logger; the body, attachments, account, reply data and
 * delegates are all read from the activity.
 */
class BlueskyPostStartPresenter(private val activity: BlueskyPostComposeActivity) {
    private val logger = activity.logger

    /**
     * Returns the limits only when the server reports canUpload. Otherwise it shows an error
     * dialog and returns null, and the caller treats null as a reason to stop posting.
     */
    private suspend fun checkVideoUploadLimits(): VideoGetUploadLimitsResponse? {
        try {
            val progress = ProgressDialogSupport()
            val response: VideoGetUploadLimitsResponse
            try {
                // The dialog is shown before the request and closed in the finally, so it goes
                // away even when the request throws.
                progress.show(activity, "Loading...")
                response = withContext(Dispatchers.Default) {
                    // The request runs on Dispatchers.Default through
                    // Bsky4JUtil.executeWithAutoRetry for the current account, and only the data
                    // part of the result is kept.
                    Bsky4JUtil.executeWithAutoRetry(activity.getMyAccountIdWIN(), logger) { client ->
                        client.bluesky.video().getUploadLimits(VideoGetUploadLimitsRequest(client.accessJwt)).data
                    }
                }
            } finally {
                progress.close()
            }

            logger.ii("uploadLimits: $response")

            if (!response.canUpload) {
                logger.ee("動画のアップロードが制限されています: $response")

                // Each field that is present goes on its own line with a leading newline. For
                // example, message "m" and remainingDailyVideos 0 give "\nm\nremaining daily
                // videos=0"; if all three are null the string is empty.
                val message = buildString {
                    response.message?.let { append("\n").append(it) }
                    response.error?.let { append("\n").append(it) }
                    response.remainingDailyVideos?.let { remaining ->
                        append("\n")
                        append("remaining daily videos=${remaining}")
                    }
                }
                showErrorMessage(activity.getString(R.string.video_upload_limit_error, message))
                return null
            }

            return response
        } catch (e: Exception) {
            // Cancellation is rethrown so that leaving the screen does not turn into an
            // upload-limit error dialog.
            if (e is CancellationException) throw e
            logger.ee("動画のアップロード制限の取得に失敗しました", e)

            // For a protocol error with status 400 and error "uploads_disabled", the text is the
            // localized uploads-disabled line, then "\n400: uploads_disabled", then the server
            // message on its own line if one is present.
            val errorMessage =
                if (e is ATProtocolException) {
                    logger.ee("status: ${e.status}")
                    logger.ee("response.message: ${e.response?.message}")
                    logger.ee("response.error: ${e.response?.error}")
                    buildString {
                        if (e.response?.error == "uploads_disabled") {
                            append("\n")
                            append(activity.getString(R.string.video_upload_limit_error_uploads_disabled))
                        }
                        e.status?.let { status ->
                            append("\n")
                            append("${status}: ")
                        }
                        e.response?.error?.let { error -> append(error) }
                        e.response?.message?.let { message ->
                            append("\n")
                            append(message)
                        }
                    }
                } else {
                    e.message ?: "Unknown error"
                }

            showErrorMessage(activity.getString(R.string.video_upload_limit_error, errorMessage))

            return null
        }
    }

    private fun showErrorMessage(message: String) {
        // The dialog has only an OK button with no callback, so dismissing it just closes it and
        // the user stays in the composer.
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setMessage(message)
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok)
        builder.show()
    }

    /**
     * Runs on the main thread from lifecycleScope. Only the metadata read and the limits request
     * switch to Dispatchers.Default.
     */
    private suspend fun startPostIn() {
        val editText = activity.binding.bodyEdit
        val body = editText.text.toString()
        // An empty body is allowed only when at least one file is attached.
        if (body.isEmpty() && activity.mFileAttachDelegate.attachedFileCount == 0) {
            Toast.makeText(activity, R.string.write_view_input_body, Toast.LENGTH_SHORT).show()
            return
        }

        // 文字数チェック
        run {
            // The length comes from BsTextCounter rather than String.length. The check is strictly
            // greater than, so a body exactly at postLengthLimit passes.
            val lengthInt = BsTextCounter().getTextCountAsInt(body)
            logger.dd("length[$lengthInt], text[$body]")

            // N文字以内かチェック
            if (lengthInt > activity.postLengthLimit) {
                val errMsg = activity.getString(R.string.write_view_body_length_error, activity.postLengthLimit)
                Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show()
                return
            }
        }

        // The keyboard is hidden before any of the following dialogs or the confirmation appear.
        activity.currentFocus?.let { focusView ->
            SoftKeyboardUtil.hideSoftKeyboard(this.activity, focusView)
        }

        // 複数の画像が渡された場合も考慮 ... ここでは、最初の 1 つのみを使用する
        if (activity.mFileAttachDelegate.attachedFileCount > 0) {
            val media = activity.mFileAttachDelegate.mAttachedFiles[0] as AttachedMedia
            if (media.isVideo) {
                // 動画の場合、添付可能サイズのチェック
                val durationMs =
                    try {
                        // The retriever is released in the finally even if setDataSource throws.
                        // The result is null when the duration metadata is missing or not numeric.
                        withContext(Dispatchers.Default) {
                            val retriever = MediaMetadataRetriever()
                            try {
                                retriever.setDataSource(media.fullPath())
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                            } finally {
                                retriever.release()
                            }
                        }
                    } catch (e: Exception) {
                        logger.ee("動画のサイズ取得に失敗しました", e)
                        showErrorMessage("Failed to get video info: ${e.message}")
                        return
                    }

                logger.ii("duration: $durationMs ms")
                // A null duration skips this check. For example, 59,999 ms passes and 60,000 ms is
                // rejected.
                if (durationMs != null && durationMs >= 60_000) {
                    // 1 分以上はエラー
                    showErrorMessage(activity.getString(R.string.video_upload_limit_error_duration))
                    return
                }

                // The size is in bytes, and a file of exactly 50,000,000 bytes still passes.
                val fileSize = media.toFile().length()
                if (fileSize > 50_000_000) {
                    // 50MB を超えるとエラー
                    showErrorMessage(
                        activity.getString(
                            R.string.video_upload_limit_error_file_size,
                            fileSize.toCommaSeparatedString,
                            50_000_000L.toCommaSeparatedString,
                        ),
                    )
                    return
                }

                // 制限チェック
                val uploadLimits = checkVideoUploadLimits() ?: return

                // checkVideoUploadLimits returned non-null to get here. remainingDailyBytes is
                // only formatted for the log and is not compared with fileSize.
                val uploadLimitsSize = uploadLimits.remainingDailyBytes?.toCommaSeparatedString

                logger.ii("durationMs: $durationMs, fileSize[$fileSize], uploadLimits[$uploadLimitsSize]")
            }
        }

        // 投稿確認ダイアログの表示設定確認
        if (TPConfig.showTweetConfirmDialog.value) {
            // 確認ダイアログを表示する
            PreviewBlueskyPostDialogPresenter(activity).showPreviewDialog(body, "") {
                // Both confirmation paths post the body string captured before the checks, not
                // whatever the edit box holds when the dialog is accepted.
                startPostWorkerAndFinishActivity(body)
            }
        } else {
            // 確認ダイアログを表示しない設定
            // 広告の確認ダイアログを表示して、投稿するか戻るかを選択する
            activity.composeDelegate.showAdConfirmDialog {
                startPostWorkerAndFinishActivity(body)
            }
        }
    }

    /**
     * The draft is saved first because its key is passed both to the worker and to
     * onPostWorkerStarted.
     */
    private fun startPostWorkerAndFinishActivity(body: String) {
        logger.ii("input text : body[$body]")

        // 入力データを下書き保存
        val draftKey = activity.draftPresenter.saveToDraft()
        logger.dd("saved draft key[$draftKey]")

        val replyData = activity.mReplyData
        // These keys are the worker's input contract. The reply URI, quote URI, sensitive label
        // and langs may be null and are stored as null strings.
        val inputData = Data.Builder()
            .putLong("DRAFT_KEY", draftKey)
            .putString("ACCOUNT_ID", activity.getMyAccountIdWIN().accountId.rawValue)
            .putString("ACCOUNT_SCREEN_NAME", activity.mScreenNameWIN.screenName.rawValue)
            .putString("ACCOUNT_INSTANCE_NAME", activity.mScreenNameWIN.instanceName.rawValue)
            .putString("TEXT", body)
            .putString("IN_REPLY_TO_POST_URI", replyData.inReplyToPostUri)
            .putString("QUOTE_URI", replyData.quoteUri)
            .putString("SENSITIVE_LABEL", replyData.sensitiveType?.rawValue)
            .putString("LANGS", replyData.langs)
            .putString("THREADGATE_TYPE", replyData.threadgateValue.type.value)
            .putBoolean("DISABLE_QUOTE", replyData.disableQuote)
            .putBoolean("SUBSCRIBED_MONTHLY_PACK", activity.composeDelegate.billingDelegate.subscribedMonthlyPack)
            .build()

        // ワーカーを非同期で開始する
        BlueskyPostWorker.startWork(activity, inputData)

        // ライブツイートモード用のハッシュタグ抽出
        activity.composeDelegate.extractHashtagsForLiveTweetMode(body)

        // ワーカー開始後の処理
        activity.composeDelegate.onPostWorkerStarted(draftKey)
    }

    /**
     * Fire-and-forget entry point. Because the coroutine is tied to the activity's lifecycleScope,
     * it is cancelled when the activity is destroyed.
     */
    fun startPost() {
        activity.lifecycleScope.launch {
            startPostIn()
        }
    }
}
