/*
 * Queues and runs media downloads in the background through WorkManager, showing progress as a
 * notification and reporting the outcome as an event or a toast. The companion start functions
 * work out a MIME type and file extension, pack them into input Data with the URL and display
 * name, and enqueue them under one unique work name so new requests join the same chain. When a
 * worker runs, doWork moves doDownload onto the IO dispatcher; doDownload resolves
 * dispatcher-handled URLs and passes the work to MediaDownloadDelegate, whose progress callback
 * posts notifications to the main thread. The finally block removes that notification once one has
 * been shown.
 */
package com.fennoria.shared_core.util

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.shared_api.RenderVideoEntity
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.R
import com.fennoria.shared_core.repository.NotificationRepository
import java.util.concurrent.CancellationException
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class MediaDownloadWorker(
    private val context: Context,
    private val params: WorkerParameters
) :
    CoroutineWorker(context, params), KoinComponent {

    companion object {
        private const val WORK_NAME = "media_download_worker"

        /**
         * True once p reaches the next multiple of 5 above lastPercent: with lastPercent 12 the
         * threshold is (12/5+1)*5 = 15, so p=14 gives false and p=15 gives true. A negative
         * lastPercent, the worker's starting value, lets any non-negative p through.
         */
        fun isOver5PercentDivision(p: Int, lastPercent: Int): Boolean {
            return when {
                lastPercent < 0 && p >= 0 -> true
                p < (lastPercent / 5 + 1) * 5 -> false
                else -> true
            }
        }

        /**
         * 画像のダウンロード開始（非同期）
         */
        @SuppressLint("DefaultLocale")
        fun startImageDownload(context: Context, logger: MyLogger, imageUrl: String, displayName: String) {
            // imageUrl から mimeType を取得
            var mimeType: String? = "image/jpeg"
            // These JPEG defaults stay in place unless MimeTypeMap recognises the extension taken
            // from the URL.
            var fileExtension: String? = "jpg"
            val tempExt = MimeTypeMap.getFileExtensionFromUrl(imageUrl)
            val mimeMap = MimeTypeMap.getSingleton()
            if (tempExt != null && mimeMap.hasExtension(tempExt)) {
                mimeType = mimeMap.getMimeTypeFromExtension(tempExt)
                fileExtension = tempExt
            }
            logger.dd { "mimeType detected: [$mimeType], [$fileExtension], url[$imageUrl]" }

            // Catches the case where the extension is known but the lookup still returns no MIME
            // type; nothing is queued then.
            if (mimeType == null) {
                Toast.makeText(context, "cannot detect mime type($imageUrl)", Toast.LENGTH_LONG).show()
                return
            }

            // These keys must match the ones the worker's lazy properties read from inputData.
            val builder = Data.Builder()
                .putString("MEDIA_URL", imageUrl)
                .putString("MIME_TYPE", mimeType)
                .putString("DISPLAY_NAME", displayName)
                .putString("FILENAME_EXT", fileExtension)

            startWork(context, builder.build())
        }

        /**
         * 動画のダウンロード（開始。非同期）
         */
        @Suppress("unused")
        fun startVideoDownload(context: Context, logger: MyLogger, ee: RenderVideoEntity, displayName: String) {
            // Only the highest-bitrate variant is downloaded, and nothing is queued when there is
            // none.
            ee.maxBitrateVariant?.let { variant ->
                startVideoDownload(context, logger, variant.url, variant.contentType, displayName)
            }
        }

        /**
         * 動画のダウンロード（開始。非同期）
         */
        @SuppressLint("DefaultLocale")
        fun startVideoDownload(
            context: Context,
            logger: MyLogger,
            url: String,
            contentType: String?,
            displayName: String,
            fileExt: String? = null
        ) {
            var mimeType = contentType
            // An extension passed by the caller takes precedence over the one parsed from the URL.
            val fileExtension = fileExt ?: MimeTypeMap.getFileExtensionFromUrl(url)

            if (mimeType != null) {
                logger.dd { "ContentType[$mimeType]" }
            } else {
                // The MIME type is guessed from the extension only when the caller supplied no
                // content type.
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
                logger.dd { "guess ContentType[$mimeType]" }
                if (mimeType == null) {
                    Toast.makeText(context, "cannot detect mime type($url)", Toast.LENGTH_LONG).show()
                    return
                }
            }

            val builder = Data.Builder()
                .putString("MEDIA_URL", url)     // 動画のURL
                .putString("MIME_TYPE", mimeType) // 動画のmimeType
                .putString("DISPLAY_NAME", displayName)   // ファイル表示名
                .putString("FILENAME_EXT", fileExtension)   // ファイル拡張子

            // 即時キックでダウンロード開始
            startWork(context, builder.build())
        }

        private fun startWork(context: Context, data: Data) {
            val request = OneTimeWorkRequest.Builder(MediaDownloadWorker::class.java).run {
                setInputData(data)
                build()
            }
            // APPEND_OR_REPLACE adds each request to the chain under WORK_NAME, so downloads run
            // one after another instead of in parallel.
            WorkManager.getInstance(context)
                .beginUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
                .enqueue()
        }
    }

    /**
     * Set to true in showNotification and read in doWork's finally block, both on the main thread
     * through handler.
     */
    private var enableNotification = false

    private val mediaUrlDispatcher: MediaUrlDispatcher by inject {
        parametersOf(logger)
    }
    private val eventBus: EventBus by inject()

    /**
     * These are read lazily, on first use inside doWork, and each one requires its key to be
     * present in the input data.
     */
    private val mUrl by lazy { params.inputData.getString("MEDIA_URL")!! }
    private val mMimeType by lazy { params.inputData.getString("MIME_TYPE")!! }
    private val mDisplayName by lazy { params.inputData.getString("DISPLAY_NAME")!! }
    private val mFilenameExt by lazy { params.inputData.getString("FILENAME_EXT")!! }
    /**
     * Starts at -1 so that the first progress report always produces a notification.
     */
    private var mLastPercent = -1

    private val logger = MyLogger("")
    /**
     * Fixed when the worker is built, so every progress update shows the same start time.
     */
    private val mStartTime = System.currentTimeMillis()
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    override suspend fun doWork(): Result {
        try {
            logger.dd { "start [$mUrl]" }

            // Returns the message to show to the user, or null when no URL could be resolved.
            val toast = withContext(Dispatchers.IO) {
                doDownload()
            }

            logger.dd { "done" }

            if (toast != null) {
                logger.dd { "mediaDownloadEventCount=${eventBus.mediaDownloadEventCount}" }
                when {
                    // Sends an event when at least one listener is counted; otherwise falls back
                    // to a toast, which is shown on the main thread.
                    eventBus.mediaDownloadEventCount >= 1 -> {
                        // EventBus様イベント配信
                        eventBus.sendMediaDownloadEvent(toast)
                    }
                    else -> {
                        withContext(Dispatchers.Main) {
                            // Toast表示
                            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // The cancellation is logged and not rethrown, so control continues to the finally
            // block.
            logger.ee("cancel detected", e)
        } finally {
            // This runs whether the download finished, returned null or was cancelled, so no stale
            // progress notification remains.
            // Posted to the main thread so it runs after any progress notification still queued there.
            handler.post {
                if (enableNotification) {
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    @Suppress("DEPRECATION")
                    notificationManager.cancel(11)
                }
            }
        }

        // Other exceptions leave doWork before this line; every path that reaches it returns
        // success, including a null result.
        return Result.success()
    }

    suspend fun doDownload(): String? {
        // メディアURLの場合は実際のURLに変換する
        val url = when {
            // Dispatcher URLs are resolved to the actual media URL, which may come back null.
            mediaUrlDispatcher.isMediaUrl(mUrl) -> {
                mediaUrlDispatcher
                    .getActualMediaUrl(mUrl, true, context)
                    .actualUrl
            }
            else -> {
                mUrl
            }
        }

        if (url == null) {
            logger.ee("url is null")
            return null
        }

        // The delegate calls the lambda with the bytes read so far and the content length.
        val medieDownloadDelegate = MediaDownloadDelegate(context, logger)

        return medieDownloadDelegate.downloadAndSaveTo(
            url,
            mMimeType,
            mDisplayName,
            mFilenameExt
        ) { totalBytesRead, contentLength ->
            onDownloaded(totalBytesRead, contentLength)
        }
    }

    private fun onDownloaded(totalBytesRead: Long, contentLength: Long) {
        // A zero or unknown length gives no percentage and would divide by zero.
        if (contentLength <= 0) return

        // ５パーセントごとにダウンロード通知
        val p = (totalBytesRead * 100L / contentLength).toInt()
        // For example, 450 bytes of 1000 gives p=45; with mLastPercent at 40 the threshold is 45,
        // so a notification is posted.
        if (!isOver5PercentDivision(p, mLastPercent)) return

        // 通知の出力（handler経由で通知）
        mLastPercent = p

        @Suppress("SameParameterValue")
        handler.post {
            // p is captured by value, so the posted notification shows the percentage from the
            // moment it was posted.
            showNotification(context, "Downloading... ($p%)", p, 100)
        }
    }

    private fun showNotification(context: Context, text: String, progress: Int, progressMax: Int) {
        logger.dd { "[$text][$progress][$progressMax]" }

        // The channels are created before each notify so that channel_download exists when the
        // notification is posted.
        val notificationRepository = NotificationRepository(logger, context)
        NotificationUtil.createNotificationChannels(context, notificationRepository)

        @Suppress("DEPRECATION")
        val builder = NotificationCompat.Builder(context, "channel_download").apply {
            setSmallIcon(R.drawable.ic_download)
            setContentTitle(context.getString(R.string.app_name))
            setContentText(text)

            // 進捗が有効な場合のみ出力する
            if (progress >= 0 && progressMax >= 0) {
                setProgress(progressMax, progress, false)
            }

            // 開始時刻を固定する
            setWhen(mStartTime)

            // ongoing にしない
            setOngoing(false)
        }

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Uses the same ID 11 that doWork cancels, so each update replaces the previous
        // notification.
        @Suppress("DEPRECATION")
        notificationManager.notify(11, builder.build())

        // Tells doWork's cleanup that there is a notification to cancel.
        enableNotification = true
    }
}
