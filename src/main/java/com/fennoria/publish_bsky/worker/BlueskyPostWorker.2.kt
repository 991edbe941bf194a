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
import java.io.File
import java.net.URL
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import work.socialhub.kbsky.model.share.Blob

class BlueskyPostWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params), KoinComponent {
    private val logger = MyLogger()

    // DI
    private val accountRepository: AccountRepository by inject()
    internal val flavorConstants: FlavorConstants by inject()

    private val eventLogDataStore: EventLogDataStore by inject { parametersOf(logger) }
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private val eventBus: EventBus by inject()

    // 進捗表示
    private val notificationPresenter by lazy { BlueskyPostWorkerNotificationPresenter(this) }
    private var progressMax = 0

    private var draftKey: Long = 0L

    private val sharedUtilProvider: SharedUtilProvider by inject()

    /**
     * Saves the image under filesDir/fennoria-workdir; the caller is expected to delete it.
     */
    private suspend fun downloadLinkThumbnail(url: String): AttachedMedia {
        val currentTimeMillis = System.currentTimeMillis()

        return withContext(Dispatchers.IO) {
            val workDir = File(applicationContext.filesDir, "fennoria-workdir")
            workDir.mkdirs()
            // The name comes from the millisecond clock, so two calls in the same millisecond
            // share one file.
            val filename = "$currentTimeMillis.jpg"
            val thumbnailFile = File(workDir, filename)

            val thumbnailFileDrawableFactory = sharedUtilProvider.imageUtil.createDrawableFactory(thumbnailFile.path)
            // ダウンロード
            val imageBinary = URL(url).readBytes()
            // ファイルに保存
            thumbnailFile.writeBytes(imageBinary)

            return@withContext AttachedMedia(
                thumbnailFileDrawableFactory.createAttachedMediaBsky(thumbnailFile, 3)
            )
        }
    }

    private suspend fun downloadAndUploadLinkThumbnail(win: AccountIdWIN, facet: TPLinkFacet): Blob? {
        val thumbnailUrl = facet.thumbnail
        if (thumbnailUrl == null) {
            logger.ee("thumbnail url is null")
            return null
        }
        // Only the exact substring "&preview=1" is removed; any other query text stays as given.
        val url = thumbnailUrl.replace("&preview=1", "")
        val mediaList = ArrayList<AttachedMedia>()
        // Any download or upload exception is logged and becomes a null result instead of
        // propagating.
        return try {
            // ダウンロード
            logger.dd { "ダウンロード開始" }
            // Passing progressMax as both current and max shows a full bar during this step.
            notificationPresenter.publishProgress("Downloading link thumbnail...", progressMax, progressMax)
            eventBus.sendPostProgressMessageIfPresent(draftKey, "Downloading link thumbnail...")
            val media = downloadLinkThumbnail(url)
            logger.dd { "ダウンロード完了: ${media.filename}" }
            mediaList.add(media)

            // アップロード
            logger.dd { "アップロード開始" }
            notificationPresenter.publishProgress("Uploading link thumbnail...", progressMax, progressMax)
            eventBus.sendPostProgressMessageIfPresent(draftKey, "Uploading link thumbnail...")
            val uploadedMedia = arrayListOf<Blob>()
            // The upload goes through the auto-retry wrapper, and uploaded blobs are collected
            // into uploadedMedia rather than returned.
            Bsky4JUtil.executeWithAutoRetry(win, logger) {
                uploadImagesAndCreatePost(it, uploadedMedia, listOf(media))
            }
            logger.dd { "アップロード完了: ${uploadedMedia.size}" }
            // Null when nothing was uploaded.
            uploadedMedia.firstOrNull()
        } catch (e: Exception) {
            logger.ee(e)
            logger.ee("画像のダウンロード・アップロードに失敗しました")
            null
        } finally {
            // Runs on success and failure alike, so the downloaded file never outlives this call;
            // if the download threw, mediaList is still empty and nothing is deleted.
            for (media in mediaList) {
                media.toFile().delete()
            }
        }
    }
}
