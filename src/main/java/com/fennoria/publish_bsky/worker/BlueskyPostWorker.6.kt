package com.fennoria.publish_bsky.worker

import android.content.Context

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
import work.socialhub.kbsky.model.app.bsky.video.JobStatus
import work.socialhub.kbsky.model.share.Blob

class BlueskyPostWorker(
    internal val context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams), KoinComponent {
    private var draftKey: Long = 0
    private var progressMax: Int = 0
    val logger = MyLogger()

    private fun uploadVideo(
        media: AttachedMedia,
        client: BlueskyClient,
    ): JobStatus {
        val file = media.toFile()
        if (!file.exists()) {
            logger.ee("投稿するファイルが見つかりませんでした")
            throw BlueskyException(Exception("投稿するファイルが見つかりませんでした"))
        }
        logger.ii("upload start[${file.absolutePath}], size[${file.length()}bytes], type[${media.type}]")

        val resource = client.bluesky.video()
        val authProvider = client.authProvider
        // The whole file is read into memory before it is passed to the upload request.
        val bytes = file.readBytes()
        val data = resource.uploadVideo(VideoUploadVideoRequest(authProvider, bytes, file.name)).data
        logger.ii(
            "uploaded: jobStatus jobId[${data.jobId}], did[${data.did}], " +
                "state[${data.state}], progress[${data.progress}]",
        )
        return data
    }

    private suspend fun uploadVideoAndWaitUntilConverted(
        i: Int,
        list: ArrayList<AttachedMedia>,
        win: AccountIdWIN,
        media: AttachedMedia,
    ): Blob {
        // i is zero-based, so the first of three items logs as [1/3].
        logger.ii("uploading...[" + (i + 1) + "/" + list.size + "]")
        notificationPresenter.publishProgress("Uploading... (video)", i, progressMax)
        eventBus.sendPostProgressMessageIfPresent(draftKey, "Uploading... (video)")

        val uploadLimits =
            Bsky4JUtil.executeWithAutoRetry(win, logger) { client: BlueskyClient ->
                client.bluesky.video().getUploadLimits(VideoGetUploadLimitsRequest(client.authProvider)).data
            }
        logger.ii("uploadLimits: $uploadLimits")
        val canUpload = uploadLimits.canUpload
        // This stops before any bytes are sent when the server reports that uploading is not
        // allowed.
        if (!canUpload) {
            logger.ee("動画のアップロードが制限されています: $uploadLimits")
            error("Failed to upload video (canUpload=false)")
        }

        val jobStatus = Bsky4JUtil.executeWithAutoRetry(win, logger) { client: BlueskyClient -> uploadVideo(media, client) }
        val jobId = jobStatus.jobId
        var jobStatusFetched = jobStatus

        // 変換完了まで待機
        for (count in 0 until 600) {
            // 進捗表示通知
            val progressMessage = StringBuilder()
            progressMessage.append(context.getString(R.string.video_upload_uploading))
            val progress = jobStatusFetched.progress
            // Progress can be null, so the percent suffix, such as " (42%)", is added only when it
            // is present.
            if (progress != null) {
                progressMessage.append(" ($progress%)")
            }
            notificationPresenter.publishProgress(progressMessage.toString(), i, progressMax)
            eventBus.sendPostProgressMessageIfPresent(draftKey, progressMessage.toString())

            // The loop makes at most 600 polls with a 500 ms delay each, so it waits about 300
            // seconds (five minutes) for conversion before moving on to the blob check.
            delay(500)

            val jobStatusResponse =
                Bsky4JUtil.executeWithAutoRetry(win, logger) { client: BlueskyClient ->
                    client.bluesky.video().getJobStatus(VideoGetJobStatusRequest(client.authProvider, jobId))
                }
            // Each poll replaces the status, so the next progress text and the final blob come
            // from the latest response.
            jobStatusFetched = jobStatusResponse.data.jobStatus
            logger.ii(
                "jobStatus: jobId[${jobStatusFetched.jobId}], did[${jobStatusFetched.did}], " +
                    "state[${jobStatusFetched.state}], progress[${jobStatusFetched.progress}]",
            )
            logger.ii("jobStatus: $jobStatusFetched")

            // 変換完了？
            if (jobStatusFetched.state == "JOB_STATE_COMPLETED") {
                break // 新しい jobStatus のコピーを維持
            }
            if (jobStatusFetched.state == "JOB_STATE_FAILED") {
                logger.ee("動画の変換に失敗しました。")
                error(
                    "Failed to convert video (jobId=$jobId, state=${jobStatusFetched.state}, " +
                        "progress=${jobStatusFetched.progress}, message=${jobStatusFetched.message}, " +
                        "error=${jobStatusFetched.error})",
                )
            }
        }

        // If the polls run out without a completed state, the last fetched status is checked here,
        // and a null blob is raised as a conversion failure.
        val blob = jobStatusFetched.blob
        if (blob == null) {
            logger.ee("動画の変換に失敗しました。")
            error(
                "Failed to convert video (jobId=$jobId, state=${jobStatusFetched.state}, " +
                    "progress=${jobStatusFetched.progress}, message=${jobStatusFetched.message}, " +
                    "error=${jobStatusFetched.error})",
            )
        }
        return blob
    }

    companion object {
        private const val WORKER_NAME = "bluesky_post_worker"

        fun startWork(
            context: Context,
            inputData: Data,
        ) {
            val workRequest =
                OneTimeWorkRequest
                    .Builder(BlueskyPostWorker::class.java)
                    .setInputData(inputData)
                    .build()
            // Work shares one unique name with APPEND_OR_REPLACE, so a new request runs after any
            // pending one. If the existing chain was cancelled or failed, the new request replaces
            // it.
            WorkManager
                .getInstance(context)
                .beginUniqueWork(
                    WORKER_NAME,
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    workRequest,
                ).enqueue()
        }
    }

    /**
     * Exceptions from doWorkIn are only logged and the result is always success, so WorkManager
     * never retries this work or marks it failed.
     */
    override suspend fun doWork(): Result {
        try {
            logger.dd { "start: id[$id]" }
            doWorkIn()
            logger.dd { "done" }
        } catch (e: Throwable) {
            logger.ee(e)
        }
        return Result.success()
    }

    private suspend fun showToast(resId: Int) {
        showToast(context.getString(resId))
    }
}
