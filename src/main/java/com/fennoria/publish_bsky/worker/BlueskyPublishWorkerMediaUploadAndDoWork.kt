/*
 * Runs as a WorkManager coroutine worker for a Bluesky post, uploading each attached media item
 * first and collecting the resulting blobs in attachment order. Images go through ShrinkMediaUtil,
 * are read as bytes and sent with uploadBlob. Videos are checked against the upload limits,
 * uploaded, then polled every 500 ms until the conversion job completes or fails. Progress text
 * goes both to the notification presenter and, keyed by draftKey, to the event bus, with
 * progressMax as the bar maximum. startWork enqueues the worker under one unique name so that
 * posts run one after another.
 */
package com.fennoria.publish_bsky.worker

import android.content.Context
import androidx.annotation.StringRes
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fennoria.core_bsky.BlueskyClient
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.public_resource.R
import com.fennoria.publish_common.model.AttachedMedia
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import org.koin.core.component.KoinComponent
import work.socialhub.kbsky.BlueskyException
import work.socialhub.kbsky.api.entity.app.bsky.video.VideoGetJobStatusRequest
import work.socialhub.kbsky.api.entity.app.bsky.video.VideoGetUploadLimitsRequest
import work.socialhub.kbsky.api.entity.app.bsky.video.VideoUploadVideoRequest
import work.socialhub.kbsky.api.entity.com.atproto.repo.RepoUploadBlobRequest
import work.socialhub.kbsky.model.app.bsky.video.JobStatus
import work.socialhub.kbsky.model.share.Blob
import java.io.File

/**
 * Bluesky ポスト worker
 */
class BlueskyPublishWorker(
    internal val context: Context,
    params: WorkerParameters,
    val logger: MyLogger
) : CoroutineWorker(context, params), KoinComponent {

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // draftKey（ポスト投稿進捗メッセージを表示するダイアログ用のキー）
    private var draftKey: Long = 0
    /**
     * Upper bound given to every publishProgress call; the current media index is shown against
     * it.
     */
    private var progressMax = 0

    /**
     * 画像投稿処理
     */
    private suspend fun uploadMedias(win: AccountIdWIN): List<Blob> {
        // The upload loop is written for at most four attachments; if the constant differs, this
        // require throws IllegalArgumentException before any upload starts.
        require(MAX_ATTACHED_IMAGES_COUNT == 4) // 対応している個数の確認
        // Sums the sizes of photo attachments only, with videos counting as 0. For example, two
        // 300000-byte photos and one video give 600000. The total is only logged.
        val fiveImagesLength = attachedMedias.sumOf { media ->
            (if (media.type == AttachedMediaType.PHOTO) {
                media.size // 画像ファイルのサイズ
            } else {
                0
            }).toLong()
        }
        logger.ii("attached files length... total[${attachedMedias.size}], images[${fiveImagesLength}bytes]")
        val blobs = ArrayList<Blob>()
        // Items upload one at a time in list order, so blobs keeps the attachment order; any
        // exception aborts the remaining items.
        attachedMedias.forEachIndexed { index, media ->
            logger.ii("attached file[${media.type}] [${index + 1}/${attachedMedias.size}] [${media.uri}]")
            if (media.type == AttachedMediaType.VIDEO) {
                val blob = uploadVideoAndWaitUntilConverted(index, attachedMedias, win, media)
                blobs.add(blob)
            } else {
                // 画像アップロード
                logger.dd { "shrinker start" }
                // アップロード（容量オーバーしてたら自動的にダウンスケーリングされる）
                val shrinkedFile = shrinkMedia(win, index, media)
                logger.dd { "shrinker done" }
                // The finally block deletes the temporary shrunk file even when reading or
                // uploading throws.
                try {
                    // A non-null shrinkedFile holds the downscaled copy; null falls back to the
                    // original bytes read through the content resolver.
                    val bytes = shrinkedFile?.readBytes() ?: media.readFileBytes(context.contentResolver)

                    // 容量が1MB以下かどうかチェック
                    assert(bytes.size <= MAX_ATTACHED_IMAGE_SIZE) { "too large media[${attachedMedias.size}bytes] attached" }

                    // バイト数をチェック
                    logger.ii("[${index + 1}/${attachedMedias.size}] bytes[${bytes.size}] ≦ 1000000... OK")
                    // アップロード
                    blobs.add(uploadImages(index, attachedMedias, win, bytes))
                } finally {
                    // ダウンスケーリング利用時のテンポラリファイルの削除
                    shrinkedFile?.let {
                        // A false result from delete() is ignored; only a successful deletion is
                        // logged.
                        if (it.delete()) {
                            logger.ii("shrinked: file deleted, path[${it.path}]")
                        }
                    }
                }
            }
        }
        logger.dd { "uploaded: blobs[${blobs.joinToString { "${it.ref?.link ?: ""}, ${it.mimeType}" }}]" }
        return blobs
    }

    // 画像ダウンスケーリング処理
    private fun shrinkMedia(
        win: AccountIdWIN,
        index: Int,
        media: AttachedMedia
    ): File? {
        var logMessage = "shrinking..."
        logMessage += "[${index + 1}/${attachedMedias.size}] size[${media.size}]"
        logMessage += ", account[$win]"
        logger.ii(logMessage)
        // 必要ならダウンスケーリング
        return ShrinkMediaUtil.shrinkMediaIfNecessary(context, logger, media)
    }

    // 画像アップロード
    private suspend fun uploadImages(
        index: Int,
        medias: ArrayList<AttachedMedia>,
        win: AccountIdWIN,
        bytes: ByteArray
    ): Blob {
        logger.ii("uploading...[${index + 1}/${medias.size}]")
        val message = "Uploading... (image)"
        // The media index is reported as progress against progressMax, and the same text reaches
        // the post dialog through draftKey.
        getNotificationPresenter().publishProgress(message, index, progressMax)
        getEventBus().sendPostProgressMessageIfPresent(draftKey, message)

        // アップロード
        val uploaded: Blob

        // A null response or a missing blob becomes an IllegalStateException, which ends the whole
        // upload loop.
        uploaded = Bsky4JUtil.executeWithAutoRefresh(win, logger) { client ->
            client.bluesky.repo().uploadBlob(RepoUploadBlobRequest(client.authProvider, bytes))
        }?.data?.blob ?: error("Failed to upload image")

        return uploaded
    }

    // 動画アップロード＆変換完了待ち＆blob取得
    private suspend fun uploadVideoAndWaitUntilConverted(index: Int, medias: ArrayList<AttachedMedia>, win: AccountIdWIN, media: AttachedMedia): Blob {
        logger.ii("uploading...[${index + 1}/${medias.size}]")
        val message = "Uploading... (video)"
        getNotificationPresenter().publishProgress(message, index, progressMax)
        getEventBus().sendPostProgressMessageIfPresent(draftKey, message)

        // アップロード制限情報取得
        val uploadLimits = Bsky4JUtil.executeWithAutoRefresh(win, logger) { client ->
            client.bluesky.video().getUploadLimits(VideoGetUploadLimitsRequest(client.authProvider)).data
        }.also { uploadLimits ->
            logger.ii("uploadLimits: $uploadLimits")
            // When the server reports canUpload false, the method throws before any video bytes
            // are sent.
            if (!uploadLimits.canUpload) {
                logger.ee("動画のアップロードが制限されています: $uploadLimits")
                error("Failed to upload video (canUpload=false)")
            }
        }

        // アップロード
        val jobStatus = Bsky4JUtil.executeWithAutoRefresh(win, logger) { client ->
            uploadVideo(media, client)
        }

        // The jobId from the initial upload response identifies the conversion job for every later
        // status poll.
        val jobId = jobStatus.jobId

        // 変換完了待ち
        var convertedJobStatus = jobStatus
        var i = 0
        // 600 polls with a 500 ms pause each bound the wait to roughly 300 seconds plus request
        // time.
        val iMax = 60 * 10
        while (i < iMax) {
            i++

            // ステータス取得
            val message2 = context.getString(R.string.video_upload_uploading) + if (convertedJobStatus.progress != null) {
                " (${convertedJobStatus.progress}%)"
            } else {
                ""
            }
            // The text shows the progress from the previous poll; on the first pass it is the
            // progress returned by the upload itself.
            getNotificationPresenter().publishProgress(message2, index, progressMax)
            getEventBus().sendPostProgressMessageIfPresent(draftKey, message2)

            delay(500)  // 500ミリ秒待機

            // 変換完了状態確認
            convertedJobStatus = Bsky4JUtil.executeWithAutoRefresh(win, logger) { client ->
                client.bluesky.video().getJobStatus(VideoGetJobStatusRequest(client.authProvider, jobId))
            }.data.jobStatus.also { result ->
                logger.ii("jobStatus: jobId[${result.jobId}], did[${result.did}], state[${result.state}], progress[${result.progress}]")
            }
            logger.ii("jobStatus: $convertedJobStatus")

            // Completion leaves the loop and failure throws with the job's message and error; any
            // other state keeps polling.
            if (convertedJobStatus.state == "JOB_STATE_COMPLETED") {
                break
            } else if (convertedJobStatus.state == "JOB_STATE_FAILED") {
                logger.ee("動画の変換に失敗しました。")
                error("Failed to convert video (jobId=$jobId, state=${convertedJobStatus.state}, progress=${convertedJobStatus.progress}, message=${convertedJobStatus.message}, error=${convertedJobStatus.error})")
            }
        }

        // blob取得
        return convertedJobStatus.blob ?: run {
            // A null blob counts as a conversion failure, whether the poll limit ran out or the
            // completed status carried no blob.
            logger.ee("動画の変換に失敗しました。")
            error("Failed to convert video (jobId=$jobId, state=${convertedJobStatus.state}, progress=${convertedJobStatus.progress}, message=${convertedJobStatus.message}, error=${convertedJobStatus.error})")
        }
    }

    // 動画アップロード
    fun uploadVideo(media: AttachedMedia, client: BlueskyClient): JobStatus {
        val localFile = media.toFile()
        // The missing-file check throws BlueskyException before any request is built.
        if (!localFile.exists()) {
            logger.ee("投稿するファイルが見つかりませんでした")
            throw BlueskyException(Exception("投稿するファイルが見つかりませんでした"))
        }
        logger.ii("upload start[${localFile.absolutePath}], size[${localFile.length()}bytes], type[${media.type}]")
        // The whole file is read into memory and sent in one request; the returned JobStatus seeds
        // the caller's polling loop.
        return client.bluesky.video().uploadVideo(
            VideoUploadVideoRequest(
                client.authProvider,
                localFile.readBytes(),
                localFile.name,
            )
        ).data.also { jobStatus ->
            logger.ii("uploaded: jobStatus jobId[${jobStatus.jobId}], did[${jobStatus.did}], state[${jobStatus.state}], progress[${jobStatus.progress}]")
        }
    }

    override suspend fun doWork(): Result {
        return try {
            logger.dd { "in" }

            doWorkIn()

            logger.dd { "out" }
            Result.success()
        } catch (e: Throwable) {
            logger.ee(e)
            // Any Throwable, including the error() calls from the upload steps, is logged and
            // still reported as success, so WorkManager does not retry the post.
            Result.success()
        }
    }

    /**
     * Resolves the string resource and delegates to the String overload.
     */
    private suspend fun showToast(@StringRes resId: Int) {
        val s = context.getString(resId)
        showToast(s)
    }

    companion object {
        fun startWork(context: Context, inputData: Data) {
            val request = OneTimeWorkRequest.Builder(BlueskyPublishWorker::class.java)
                .setInputData(inputData)
                .build()

            // APPEND_OR_REPLACE queues this request after any unfinished work named
            // bluesky_post_worker, or replaces a chain that has failed or been cancelled, so posts
            // upload one at a time. The result property is the Operation's future and is not
            // awaited.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "bluesky_post_worker",     // ユニーク名
                    ExistingWorkPolicy.APPEND_OR_REPLACE,   // 同名のworkがあれば後ろに追加する
                    request
                )
                .result
        }
    }
}
