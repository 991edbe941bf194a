/*
 * Downloads an image or video URL in the background and saves it under a time-based name. It
 * reports progress in one notification and the result as a toast. The companion starters work out
 * the MIME type and extension, then launch the task with parallelExecute. doInBackground blocks on
 * MediaDownloadDelegate, whose progress callback feeds publishProgress. onProgressUpdate refreshes
 * notification 11 whenever the percentage changes, and onPostExecute cancels that notification and
 * shows the delegate's returned string.
 */
package com.fennoria.shared_core.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.shared_core.R
import com.fennoria.shared_core.repository.NotificationRepository
import java.lang.ref.WeakReference
import java.util.Date
import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import org.koin.android.ext.android.getKoin
import twitter4j.MediaEntity

class MediaDownloadSaveTask private constructor(
    activity: Activity,
    private val mUrl: String,
    private val mMimeType: String,
    private val mDisplayName: String,
    private val mFilenameExt: String
) : MyAsyncTask<String, Long, String>() {
    /**
     * Resolved from Koin on first use in doInBackground; NONE mode does no locking around that
     * first access.
     */
    private val mediaUrlDispatcher: MediaUrlDispatcher by lazy(LazyThreadSafetyMode.NONE) {
        activity.getKoin().get<MediaUrlDispatcher>()
    }

    /**
     * Held weakly so a running download does not keep the Activity alive; each callback re-fetches
     * it and stops quietly once it is gone.
     */
    private val mContextRef: WeakReference<Context> = WeakReference(activity)
    /**
     * Last percentage posted; -1 means no progress notification exists yet, which onPostExecute
     * checks before cancelling.
     */
    private var mLastPercent = -1
    private val mStartTime: Long

    init {
        // Fixed at construction so every repost of the notification keeps the same timestamp.
        mStartTime = System.currentTimeMillis()
    }

    /**
     * Each call rebuilds and reposts id 11, replacing the previous notification; the progress bar
     * is drawn only when both i and max are non-negative.
     */
    private fun showNotification(context: Context, s: String, i: Int, max: Int) {
        MyLog.dd("[$s][$i][$max]")

        NotificationUtil.createNotificationChannels(context, NotificationRepository(MyLogger(""), context))

        // 通知作成
        val builder = NotificationCompat.Builder(context, "channel_download")
        builder.setSmallIcon(R.drawable.ic_download)
        builder.setContentTitle("FennoRia")
        builder.setContentText(s)

        if (i >= 0 && max >= 0) {
            builder.setProgress(max, i, false)
        }

        builder.setWhen(mStartTime)
        builder.setAutoCancel(false)

        // 通知表示
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(11, builder.build())
    }

    override fun doInBackground(vararg args: String): String? {
        val url = mUrl
        MyLog.d("ImageLoadDumpTask: start [$url]")

        val context = mContextRef.get() ?: return null
        // Only URLs the dispatcher recognises are resolved to a real media address; a null
        // resolution ends the task with no toast.
        val actualUrl =
            if (mediaUrlDispatcher.isMediaUrl(url)) {
                mediaUrlDispatcher.getActualMediaUrl(url, true, context).actualUrl
            } else {
                url
            }
        if (actualUrl == null) {
            MyLog.ee("url is null")
            return null
        }

        // The delegate suspends; this task already runs on its background thread.
        return runBlocking {
            // Each callback passes bytes so far and total length, which arrive in onProgressUpdate
            // as values[0] and values[1].
            MediaDownloadDelegate(context, MyLogger("")).downloadAndSaveTo(
                actualUrl,
                mMimeType,
                mDisplayName,
                mFilenameExt,
            ) { totalBytes, contentLength ->
                publishProgress(totalBytes, contentLength)
            }
        }
    }

    override fun onPostExecute(s: String?) {
        // context取得
        val context = mContextRef.get() ?: return

        // フォアグランド通知を削除
        if (mLastPercent != -1) {
            // Cancel only if onProgressUpdate ever posted, i.e. mLastPercent moved off -1.
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(11)
        }

        // トースト表示
        if (s != null) {
            Toast.makeText(context, s, Toast.LENGTH_LONG).show()
        }

        super.onPostExecute(s)
    }

    override fun onProgressUpdate(vararg values: Long?) {
        super.onProgressUpdate(*values)

        // Both counts are needed; a missing or non-positive total means no progress is shown.
        if (values.size <= 1) {
            return
        }

        val i = values[0] ?: return
        val max = values[1] ?: return

        if (max <= 0) {
            return
        }

        // Long arithmetic, e.g. 512 of 2048 bytes gives 512*100/2048 = 25; reposting only on
        // change means at most one update per percent.
        val percent = (i * 100 / max).toInt()
        if (mLastPercent != percent) {
            mLastPercent = percent

            mContextRef.get()?.let { context ->
                showNotification(context, "Downloading... ($percent%)", percent, 100)
            }
        }
    }

    companion object {
        /**
         * The name is local time as zero-padded year, month, day, a hyphen, then hour, minute,
         * second; Date returns years since 1900 and zero-based months, hence the corrections. An
         * extension unknown to MimeTypeMap falls back to jpg and image/jpeg.
         */
        @SuppressLint("DefaultLocale")
        fun startImageDownloadTask(activity: Activity, imageUrl: String) {
            val date = Date()
            val displayName = String.format(
                "%4d%02d%02d-%02d%02d%02d",
                date.year + 1900, date.month + 1, date.date, date.hours, date.minutes, date.seconds
            )

            val filenameExt: String
            var mimeType: String?
            val extension = MimeTypeMap.getFileExtensionFromUrl(imageUrl)
            val singleton = MimeTypeMap.getSingleton()
            if (extension != null && singleton.hasExtension(extension)) {
                filenameExt = extension
                mimeType = singleton.getMimeTypeFromExtension(extension)
            } else {
                // とりあえずのデフォルトとしてjpgファイルにしておく
                filenameExt = "jpg"
                mimeType = "image/jpeg"
            }

            MyLog.dd("mimeType detected: [$mimeType], [$filenameExt], url[$imageUrl]")

            if (mimeType == null) {
                Toast.makeText(
                    activity,
                    "cannot detect mime type($imageUrl)",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                MediaDownloadSaveTask(activity, imageUrl, mimeType, displayName, filenameExt).parallelExecute()
            }
        }

        /**
         * A supplied MIME type is used as is, and the extension is taken from the URL with no
         * fallback; only a missing type is guessed, and a failed guess ends with a toast.
         */
        @SuppressLint("DefaultLocale")
        fun startVideoDownloadTask(activity: Activity, url: String, _mimeType: String?) {
            var mimeType = _mimeType
            val date = Date()
            val filenameExt = MimeTypeMap.getFileExtensionFromUrl(url)
            val displayName = String.format(
                "%4d%02d%02d-%02d%02d%02d",
                date.year + 1900, date.month + 1, date.date, date.hours, date.minutes, date.seconds
            )

            if (mimeType == null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filenameExt)
                MyLog.dd("guess ContentType[$mimeType]")
                if (mimeType == null) {
                    Toast.makeText(activity,
                        "cannot detect mime type($url)", Toast.LENGTH_LONG).show()
                    return
                }
            } else {
                MyLog.dd("ContentType[$mimeType]")
            }

            MediaDownloadSaveTask(activity, url, mimeType, displayName, filenameExt).parallelExecute()
        }

        /**
         * Uses the highest-bitrate variant and its content type; no variant means nothing happens.
         */
        fun startVideoDownloadTask(activity: Activity, ee: MediaEntity) {
            val variant = Twitter4JUtil.getMaxBitrateVideoVariant(ee)
            if (variant != null) {
                startVideoDownloadTask(activity, variant.url, variant.contentType)
            }
        }
    }
}
