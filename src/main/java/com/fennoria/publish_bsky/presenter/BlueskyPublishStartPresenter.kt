/*
 * Checks a Bluesky post typed into the publish activity and, if it passes, hands it to a
 * background worker. startPublish launches a coroutine that runs the checks in a fixed order: body
 * or attachment present, character count, then for a video attachment its duration, file size and
 * the server's upload limits. Any failed check shows a toast or dialog and stops before anything
 * is saved. Once all checks pass, the post is saved as a draft. After preview or ad confirmation,
 * the draft key and the post settings are packed into WorkManager input data and the worker is
 * started.
 */
package com.fennoria.publish_bsky.presenter

import android.media.MediaMetadataRetriever
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.work.Data
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.util.BsTextCounter
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.common.R as CommonResourceR
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.publish_bsky.BlueskyPublishActivity
import com.fennoria.publish_bsky.worker.BlueskyPublishWorker
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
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
 * Holds no state of its own; the text, attachments, reply settings and account all come from the
 * activity.
 */
class BlueskyPublishStartPresenter(private val activity: BlueskyPublishActivity) {
    private val logger = activity.logger

    /**
     * Returns the server's upload limits only when canUpload is true. Otherwise, and on any
     * exception including network failures, it shows an error dialog and returns null, so the
     * caller only has to stop on null.
     */
    private suspend fun checkVideoUploadLimits(): VideoGetUploadLimitsResponse? {
        try {
            val progress = ProgressDialogSupport()
            progress.show(activity, "Loading...")
            val uploadLimits = try {
                CoroutineUtil.withNetworkContext {
                    Bsky4JUtil.executeWithAutoRefresh(
                        activity.myAccountIdWIN,
                        logger
                    ) { client ->
                        client.bluesky.video().getUploadLimits(
                            VideoGetUploadLimitsRequest(
                                client.authProvider,
                            )
                        ).data
                    }
                }
            } finally {
                // Closed in finally so the progress dialog goes away even when the request throws
                // into the outer catch.
                progress.close()
            }
            logger.ii("uploadLimits: $uploadLimits")

            return if (uploadLimits.canUpload) {
                uploadLimits
            } else {
                logger.ee("動画のアップロードが制限されています: $uploadLimits")
                // Each field that is present goes on its own new line and absent ones are skipped;
                // for example, message "m" with remainingDailyVideos 0 gives "\nm\nremaining daily
                // videos=0".
                val sb = StringBuilder()
                uploadLimits.message?.let {
                    sb.append("\n")
                    sb.append(it)
                }
                uploadLimits.error?.let {
                    sb.append("\n")
                    sb.append(it)
                }
                uploadLimits.remainingDailyVideos?.let {
                    sb.append("\n")
                    sb.append("remaining daily videos=" + it)
                }
                showErrorMessage(
                    activity.getString(
                        PublicResourceR.string.video_upload_limit_error,
                        sb.toString()
                    )
                )
                null
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.ee("動画のアップロード制限の取得に失敗しました", e)
            // Example for an ATProtocolException with status 400, error "uploads_disabled" and
            // message "m": "\n<uploads disabled text>\n400: uploads_disabled\nm".
            val message = (e as? ATProtocolException)?.let {
                logger.ee("status: " + it.status)
                logger.ee("response.message: " + it.response?.message)
                logger.ee("response.error: " + it.response?.error)
                val sb = StringBuilder()
                if (it.response?.error == "uploads_disabled") {
                    sb.append("\n")
                    sb.append(activity.getString(PublicResourceR.string.video_upload_limit_error_uploads_disabled))
                }
                it.status?.let { status ->
                    sb.append("\n")
                    sb.append(status.toString() + ": ")
                }
                it.response?.error?.let { error ->
                    sb.append(error)
                }
                it.response?.message?.let { message ->
                    sb.append("\n")
                    sb.append(message)
                }
                sb.toString()
            } ?: e.message ?: "Unknown error"
            showErrorMessage(
                activity.getString(
                    PublicResourceR.string.video_upload_limit_error,
                    message
                )
            )
            return null
        }
    }

    /**
     * Single OK-button icon dialog used for every video-related error here.
     */
    private fun showErrorMessage(message: String) {
        val dialog = createIconAlertDialogBuilderFromIconProvider(activity)
        dialog.setMessage(message)
        dialog.setPositiveButton(CommonResourceR.string.common_ok)
        dialog.show()
    }

    /**
     * Must run in a coroutine because it switches to the IO dispatcher and awaits the limits
     * request; each early return leaves no draft behind.
     */
    private suspend fun startPublishIn() {
        val body = activity.binding.bodyEdit.text.toString()
        // An empty body is accepted as long as at least one file is attached.
        if (body.isEmpty() && activity.mFileAttachDelegate.attachedFileCount == 0) {
            Toast.makeText(activity, PublicResourceR.string.publish_input_body, Toast.LENGTH_SHORT)
                .show()
            return
        }

        // Counted with BsTextCounter rather than String.length; a count equal to postLengthLimit
        // still passes.
        val textCount = BsTextCounter().getTextCountAsInt(body)
        logger.dd { "length[$textCount], text[$body]" }

        // 文字数チェック
        if (textCount > activity.postLengthLimit) {
            val msg = activity.getString(
                PublicResourceR.string.publish_body_length_error,
                activity.postLengthLimit
            )
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            return
        }

        val currentFocus = activity.currentFocus
        if (currentFocus != null) {
            // キーボードを隠す
            SoftKeyboardUtil.hideSoftKeyboard(activity, currentFocus)
        }

        // 動画ファイルのサイズチェック
        if (activity.mFileAttachDelegate.attachedFileCount > 0) {
            // Only the first attached file is inspected, and the video checks run only when that
            // file is a video.
            val after = activity.mFileAttachDelegate.mAttachedFiles[0]
            if (after.isVideo) {
                val durationMs = try {
                    // Metadata is read off the main thread; a setDataSource failure is caught
                    // below and aborts with a dialog.
                    withContext(Dispatchers.IO) {
                        val mediaMetadataRetriever = MediaMetadataRetriever()
                        try {
                            mediaMetadataRetriever.setDataSource(after.fullPath())
                            val durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)

                            // Null when the duration key is missing or not a number.
                            durationStr?.toLongOrNull()
                        } finally {
                            mediaMetadataRetriever.release()
                        }
                    }
                } catch (e: Exception) {
                    logger.ee("動画のサイズ取得に失敗しました", e)
                    showErrorMessage("Failed to get video info: ${e.message}")
                    return
                }
                logger.ii("duration: $durationMs ms")

                // 180000 ms is 3 minutes, so exactly 180000 is rejected and 179999 passes; a null
                // duration skips this check.
                if (durationMs != null && durationMs >= 180000) {
                    // 3分
                    showErrorMessage(activity.getString(PublicResourceR.string.video_upload_limit_error_duration))
                    return
                }

                val fileSize = after.toFile().length()
                // Limit in bytes, compared with the file length: exactly 100,000,000 passes, one
                // byte more fails.
                val fileSizeLimit = 100_000_000L
                if (fileSize > fileSizeLimit) {
                    showErrorMessage(
                        activity.getString(
                            PublicResourceR.string.video_upload_limit_error_file_size,
                            fileSize.toCommaSeparatedString,
                            fileSizeLimit.toCommaSeparatedString,
                        )
                    )
                    return
                }

                // アップロード制限の確認
                val uploadLimits = checkVideoUploadLimits()
                // Null means checkVideoUploadLimits has already shown its error dialog.
                if (uploadLimits == null) {
                    return
                }
                logger.ii("durationMs: $durationMs, fileSize[$fileSize], uploadLimits[${uploadLimits.remainingDailyBytes?.toLong()?.toCommaSeparatedString}]")
            }
        }

        // Save to draft
        val draftKey = activity.draftPresenter.saveToDraft()
        logger.dd { "saved draft key[$draftKey]" }

        // The config setting picks either the preview dialog or the ad confirmation; both paths
        // end in startWorkerAndFinishActivity.
        if (TPConfig.showTweetConfirmDialog.value) {
            // プレビュー
            val previewDialog = BlueskyPublishPreviewDialogPresenter(activity)
            previewDialog.showPreviewDialog(
                body,
                {
                    logger.dd { "ポスト開始" }
                    startWorkerAndFinishActivity(body, draftKey)
                },
                {
                    logger.dd { "プレビューキャンセルのため下書き削除: $draftKey" }
                    activity.draftPresenter.deleteDraft(draftKey)
                }
            )
        } else {
            activity.publishDelegate.showAdConfirmDialog {
                startWorkerAndFinishActivity(body, draftKey)
            }
        }
    }

    /**
     * Packs everything the worker needs into WorkManager Data under fixed string keys. Nullable
     * values such as IN_REPLY_TO_POST_URI, QUOTE_URI and SENSITIVE_LABEL are put as null when
     * absent.
     */
    private fun startWorkerAndFinishActivity(text: String, draftKey: Long) {
        logger.ii("input text : body[$text]")

        // WorkManager に Worker を登録する
        val data = Data.Builder()
            .putLong("DRAFT_KEY", draftKey)
            .putString("ACCOUNT_ID", activity.myAccountIdWIN.accountId.rawValue)
            .putString("ACCOUNT_SCREEN_NAME", activity.mScreenNameWIN.screenName.rawValue)
            .putString("ACCOUNT_INSTANCE_NAME", activity.mScreenNameWIN.instanceName.rawValue)
            .putString("TEXT", text)
            .putString("IN_REPLY_TO_POST_URI", activity.mReplyData.inReplyToPostUri)
            .putString("QUOTE_URI", activity.mReplyData.quoteUri)
            .putString(
                "SENSITIVE_LABEL",
                activity.mReplyData.sensitiveType?.rawValue
            )
            .putString("LANGS", activity.mReplyData.langs)
            .putString(
                "THREADGATE_TYPE",
                activity.mReplyData.threadgateValue.type.value
            )
            .putBoolean(
                "DISABLE_QUOTE",
                activity.mReplyData.disableQuote,
            )
            .putBoolean(
                "SUBSCRIBED_MONTHLY_PACK",
                activity.publishDelegate.billingDelegate.subscribedMonthlyPack
            )
            .build()
        // The post-start steps run only after the worker has been enqueued, and
        // onPostWorkerStarted receives the same draft key the worker got.
        BlueskyPublishWorker.startWork(activity, data)

        // ポスト開始後の後処理
        activity.publishDelegate.extractHashtagsForLiveTweetMode(text)
        activity.publishDelegate.onPostWorkerStarted(draftKey)
    }

    /**
     * Public entry point; running on lifecycleScope ties the whole check chain, including the
     * limits request, to the activity's lifecycle.
     */
    fun startPublish() {
        activity.lifecycleScope.launch {
            startPublishIn()
        }
    }
}
