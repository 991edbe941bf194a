/*
 * Fetches a link card's thumbnail image and uploads it to Bluesky as a blob inside a background
 * WorkManager worker. The upload path starts at the facet's thumbnail URL, downloads it on the IO
 * dispatcher into the app cache, detects its media type, then uploads it under automatic session
 * refresh. Progress is reported both as a notification and as an event-bus message keyed by
 * draftKey. Every failure is logged and turned into a null result, and the downloaded files are
 * deleted afterwards.
 */
package com.fennoria.publish_bsky.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.repository.TPLinkFacet
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.domain.AccountIdWIN
import com.fennoria.publish_common.model.AttachedMedia
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.EventBus
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import work.socialhub.kbsky.model.share.Blob
import java.io.File

class BlueskyPublishWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params), KoinComponent {
    /**
     * Identifies the draft whose progress messages are sent on the event bus; it stays 0 until
     * assigned elsewhere in the worker.
     */
    private var draftKey: Long = 0L
    /**
     * Passed as both current and maximum progress, so the thumbnail steps show a full bar.
     */
    private var progressMax: Int = 0

    private val logger = MyLogger("BlueskyPublishWorker")
    private val eventBus: EventBus by inject()
    private val eventLogDataStore: EventLogDataStore by inject {
        parametersOf(logger)
    }
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private val notificationPresenter: BlueskyPublishWorkerNotificationPresenter by lazy {
        BlueskyPublishWorkerNotificationPresenter(this)
    }
    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val accountRepository: AccountRepository by inject()
    private val flavorConstants: FlavorConstants by inject()

    /**
     * Returns the uploaded blob, or null when there is no thumbnail URL, no blob was produced, or
     * any step throws.
     */
    private suspend fun downloadAndUploadLinkThumbnail(win: AccountIdWIN, facet: TPLinkFacet): Blob? {
        val thumbnailUrl = facet.thumbnail
        if (thumbnailUrl == null) {
            logger.ee("thumbnail url is null")
            return null
        }
        // Drops the preview flag, so a URL ending in "?id=5&preview=1" is fetched as "?id=5".
        val url = thumbnailUrl.replace("&preview=1", "")

        // Collects the downloaded media so the finally block can delete its files whether or not
        // the upload succeeds.
        val attachedMediaList = ArrayList<AttachedMedia>()

        try {
            // ダウンロード
            logger.dd { "ダウンロード開始" }
            notificationPresenter.publishProgress("Downloading link thumbnail...", progressMax, progressMax)
            eventBus.sendPostProgressMessageIfPresent(draftKey, "Downloading link thumbnail...")
            val attachedMedia = downloadLinkThumbnail(url).also {
                logger.dd { "ダウンロード完了: ${it.filename}" }
                attachedMediaList.add(it)
            }

            // アップロード
            logger.dd { "アップロード開始" }
            notificationPresenter.publishProgress("Uploading link thumbnail...", progressMax, progressMax)
            eventBus.sendPostProgressMessageIfPresent(draftKey, "Uploading link thumbnail...")

            val uploadedBlobList = ArrayList<Blob>()
            // Runs the upload through the helper that retries with a refreshed session, filling
            // uploadedBlobList as a side effect.
            Bsky4JUtil.executeWithAutoRefresh(win, logger) {
                uploadLinkThumbnailBlobs(attachedMedia, uploadedBlobList)
            }
            logger.dd { "アップロード完了: ${uploadedBlobList.size}" }

            // An empty list yields null rather than an exception.
            return uploadedBlobList.firstOrNull()
        } catch (e: Exception) {
            logger.ee(e)
            logger.ee("画像のダウンロード・アップロードに失敗しました")

            return null
        } finally {
            // ファイル削除
            attachedMediaList.forEach {
                it.toFile().delete()
            }
        }
    }

    private suspend fun downloadLinkThumbnail(url: String): AttachedMedia {
        // The current time serves both as the unique temp file name and as the start time for the
        // duration log.
        val id: Long = System.currentTimeMillis()
        return withContext(Dispatchers.IO) {
            val context = applicationContext
            val tempFile = File(context.cacheDir, "$id.temp")
            val outFile: File

            try {
                FileUtil.downloadFile(url, tempFile, logger)

                // tempFileの種別判定
                val outFilePair = MimeTypeUtil.createOutFileFromLocalFile(tempFile, context, flavorConstants)
                outFile = outFilePair.first
                return@withContext AttachedMedia(
                    outFile.name,
                    outFilePair.second,
                    outFile
                )
            } finally {
                // 一時ファイルは削除
                tempFile.delete()
                // Elapsed time is logged even when the download or type detection throws.
                val diff = System.currentTimeMillis() - id
                logger.dd { "所要時間: downloadLinkThumbnail [${diff}ms] $url" }
            }
        }
    }
}
