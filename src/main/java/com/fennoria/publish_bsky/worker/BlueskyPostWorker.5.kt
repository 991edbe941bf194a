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
import java.util.ArrayList
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.BlueskyException
import work.socialhub.kbsky.api.entity.com.atproto.repo.RepoUploadBlobRequest
import work.socialhub.kbsky.model.share.Blob

// Part of the class BlueskyPostWorker: the upload of attached images and videos
// and the shrinking of images.
// Used here, declared in other parts:
//   private fun getEventBus(): EventBus
//   private fun getNotificationPresenter(): BlueskyPostWorkerNotificationPresenter
//   private suspend fun uploadVideoAndWaitUntilConverted(i: Int, list: ArrayList<AttachedMedia>, win: AccountIdWIN, media: AttachedMedia): Blob
class BlueskyPostWorker(private val context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    private val logger: MyLogger = MyLogger()

    private var mBlueskyException: Exception? = null

    /**
     * Throws when the file is missing, wrapped in BlueskyException so callers treat it like an API
     * failure. The whole file is read into memory for the upload.
     */
    private fun uploadImage(media: AttachedMedia, client: BlueskyClient) : Blob {
        val file = media.toFile()
        if (!file.exists()) {
            logger.ee("投稿するファイルが見つかりませんでした")
            throw BlueskyException(Exception("投稿するファイルが見つかりませんでした"))
        }

        logger.ii("upload start[${file.absolutePath}], size[${file.length()}bytes], type[${media.type}]")

        val data = client.bluesky.repo().uploadBlob(
            RepoUploadBlobRequest(
                client.authProvider,
                file.readBytes(),
                file.name,
                media.type
            )
        ).data
        logger.ii("uploaded: link[${data.blob.ref?.link ?: ""}], mimeType[${data.blob.mimeType}]")
        return data.blob
    }

    private var draftKey: Long = 0

    private var progressMax = 0

    /**
     * Returns one blob per attached item, in the same order as attachedMedias. Any failed upload
     * aborts the whole batch and nothing is returned.
     */
    private suspend fun uploadMedias(attachedMedias: ArrayList<AttachedMedia>, win: AccountIdWIN): List<Blob> {
        val results = mutableListOf<Blob>()
        // サイズ縮小
        val config = TPConfig(logger)
        // The configured size is capped at 2000, whatever the setting holds.
        val shrinkSize = config.uploadImageSize.coerceAtMost(2000)
        val quality = config.uploadImageQuality
        val shrinker = ComposeImageShrinker(logger)
        logger.dd { "shrinker start" }
        attachedMedias.forEachIndexed { index, attachedMedia ->
            val isVideo = attachedMedia.isVideo()
            // Videos are never shrunk here; they are uploaded separately below.
            if (isVideo) return@forEachIndexed

            val path = attachedMedia.fullPath()
            val isSuccess = shrinker.overwriteShrunkImageIfJpegImage(
                context,
                path,
                shrinkSize,
                quality,
                1000000
            )

            // A failed shrink is only logged, and the upload still proceeds.
            if (!isSuccess) {
                logger.ee("cannot resize[$index][$path]")
            }
        }
        logger.dd { "shrinker done" }
        try {
            // Videos count too, so image progress and labels use positions across all media. For
            // example, the second image after one video shows "image3/3".
            progressMax = attachedMedias.size
            attachedMedias.forEachIndexed { index, attachedMedia ->
                if (attachedMedia.isVideo()) {
                    val media = uploadVideoAndWaitUntilConverted(index, attachedMedias, win, attachedMedia)
                    results.add(media)
                } else {
                    logger.ii("uploading...[${index + 1}/${attachedMedias.size}]")
                    getNotificationPresenter().publishProgress("Uploading... (image${index+1})", index, progressMax)
                    getEventBus().sendPostProgressMessageIfPresent(draftKey, "Uploading... (image${index+1}/$progressMax)")
                    results.add(Bsky4JUtil.executeWithAutoRetry(win, logger) {
                        uploadImage(attachedMedia, it)
                    })
                }
            }
            logger.dd { "uploaded: blobs[${results.joinToString { "${it.ref?.link ?: ""}, ${it.mimeType}" }}]" }
            return results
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
    }

}
