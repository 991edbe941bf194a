/*
 * Runs inside a background coroutine worker to prepare a post's attached media and upload it to
 * Bluesky as blobs. Image attachments are first shrunk in place, then every attachment is uploaded
 * in list order. Videos go through uploadVideoAndWaitUntilConverted, and images go through
 * uploadImage inside Bsky4JUtil.executeWithAutoRefresh. progressMax and draftKey feed the progress
 * notifications and the eventBus messages, and upload failures are recorded in mBlueskyException
 * and then rethrown.
 */
package com.fennoria.publish_bsky.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fennoria.core_bsky.BlueskyClient
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.publish_common.model.AttachedMedia
import com.fennoria.publish_common.util.ComposeImageShrinker
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import work.socialhub.kbsky.BlueskyException
import work.socialhub.kbsky.api.entity.com.atproto.repo.RepoUploadBlobRequest
import work.socialhub.kbsky.model.share.Blob

// Members used below that are declared elsewhere in this class:
// private val eventBus: EventBus
// private val notificationPresenter: BlueskyPublishWorkerNotificationPresenter
// private suspend fun uploadVideoAndWaitUntilConverted(i: Int, list: ArrayList<AttachedMedia>, win: AccountIdWIN, media: AttachedMedia): Blob
class BlueskyPublishWorker(
    private val context: Context,
    params: WorkerParameters
) :
    CoroutineWorker(context, params),
    KoinComponent {
    private val logger: MyLogger
    /**
     * Holds the last Exception raised while uploading media; Throwables that are not Exceptions
     * are never stored here.
     */
    private var mBlueskyException: Exception? = null
    /**
     * Set to the number of attachments when uploading starts and used as the total for progress
     * reports.
     */
    private var progressMax: Int = 0
    /**
     * Identifies the draft in the progress messages sent through eventBus.
     */
    private var draftKey: Long = 0

    /**
     * Reads the whole file into memory and uploads it as one blob, using the file's name and the
     * attachment's type as the MIME type.
     */
    private fun uploadImage(
        attachedMedia: AttachedMedia,
        client: BlueskyClient
    ): Blob {
        val file = attachedMedia.toFile()
        // A missing file is wrapped in a BlueskyException, so it reaches callers through the same
        // error path as a failed upload.
        if (!file.exists()) {
            logger.ee("投稿するファイルが見つかりませんでした")
            throw BlueskyException(Exception("投稿するファイルが見つかりませんでした"))
        }
        logger.ii("upload start[${file.absolutePath}], size[${file.length()}bytes], type[${attachedMedia.type}]")
        val response = client.bluesky.repo().uploadBlob(
            RepoUploadBlobRequest(client.authProvider, file.readBytes(), file.name, attachedMedia.type)
        )
        val data = response.data
        logger.ii("uploaded: link[${data.blob.ref?.link ?: ""}], mimeType[${data.blob.mimeType}]")
        return data.blob
    }

    /**
     * メディアのアップロード処理
     */

    private suspend fun uploadMedias(attachedFiles: ArrayList<AttachedMedia>, win: AccountIdWIN): List<Blob> {
        // 画像アップロード処理
        val mediaIds = mutableListOf<Blob>()
        val config = TPConfig(logger)
        // Caps the configured size at 2000, so a setting of 4096 becomes 2000 while 1200 stays
        // 1200.
        val imageFormatSize = config.uploadImageSize.coerceAtMost(2000) // 2000px以下に制限
        val quality = config.uploadImageQuality
        val imageShrinker = ComposeImageShrinker(logger)
        logger.dd { "image resize start" }
        attachedFiles.forEachIndexed { index, attachedMedia ->
            // 画像の場合のみリサイズ処理
            if (!attachedMedia.isVideo) {
                val filepath = attachedMedia.fullPath()
                // Overwrites the file at filepath in place. A failed resize is only logged, and
                // the unshrunk file is still uploaded below.
                val resizeOk = imageShrinker.overwriteShrunkImageIfJpegImage(context, filepath, imageFormatSize, quality, 1000 * 1000)
                if (!resizeOk) {
                    logger.ee("cannot resize[${index}][${filepath}]")
                }
            }
        }
        logger.dd { "image resize done" }

        // メディアアップロード
        try {
            progressMax = attachedFiles.size
            // Attachments are uploaded one at a time, so mediaIds holds the blobs in the same
            // order as attachedFiles.
            attachedFiles.forEachIndexed { index, attachedMedia ->
                if (attachedMedia.isVideo) {
                    val blob = uploadVideoAndWaitUntilConverted(
                        index,
                        attachedFiles,
                        win,
                        attachedMedia
                    )
                    mediaIds += blob
                } else {
                    // 画像
                    logger.ii("uploading...[${index + 1}/${attachedFiles.size}]")
                    // The index is zero-based, so for the second of three images the label reads
                    // image2 and the progress is 1 of 3.
                    notificationPresenter.publishProgress(
                        "Uploading... (image${index + 1})",
                        index,
                        progressMax
                    )
                    eventBus.sendPostProgressMessageIfPresent(
                        draftKey,
                        "Uploading... (image${index + 1}/$progressMax)"
                    )
                    val blob = Bsky4JUtil.executeWithAutoRefresh(win, logger) { client ->
                        uploadImage(
                            attachedMedia,
                            client
                        )
                    }
                    mediaIds += blob
                }
            }
            logger.dd { "image uploaded [${mediaIds.size}]" }
        } catch (e: Exception) {
            logger.ee(e)
            mBlueskyException = e
            logger.ee("画像or動画の投稿に失敗しました。")
            throw e
        } catch (e: Throwable) {
            logger.ee(e)
            logger.ee("画像or動画の投稿に失敗しました。")
            throw e
        }
        // Reached only when every attachment has uploaded, so the list has one blob per
        // attachment.
        return mediaIds
    }
}
