/*
 * Downloads one media URL in the background, saves it through MediaDownloadDelegate, shows
 * progress as a notification and shows the outcome as a toast. The companion starters build a
 * timestamp display name and pick a MIME type and extension, then construct the task and run it
 * with parallelExecute. doInBackground resolves the URL through the dispatcher and calls the
 * delegate with a callback that feeds publishProgress. onProgressUpdate turns byte counts into a
 * percentage and posts it on the download channel. onPostExecute removes that notification and
 * toasts the returned message. The activity is held weakly, so each step skips its UI work once
 * the activity has been collected.
 */
package com.fennoria.core.util

import com.fennoria.shared_core.util.Twitter4JUtil

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.fennoria.common.AppInjector
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.R
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface

import java.lang.ref.WeakReference
import java.util.Date

import javax.inject.Inject

import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog

import twitter4j.MediaEntity

class MediaDownloadSaveTask private constructor(
    activity: Activity,
    private val mUrl: String,
    private val mMimeType: String,
    private val mDisplayName: String,
    private val mFilenameExt: String
) : MyAsyncTask<String, Long, String>() {

    /**
     * Filled by AppInjector in init, so it is set before doInBackground reads it.
     */
    @Inject
    lateinit var mediaUrlDispatcher: MediaUrlDispatcherInterface
    /**
     * Weak, so a long download does not keep the activity alive; every callback checks get() for
     * null before touching the UI.
     */
    private val mContextRef: WeakReference<Context> = WeakReference(activity)
    /**
     * Captured once at construction and passed to setWhen, so every progress update shows the same
     * start time.
     */
    private val mStartTime = System.currentTimeMillis()
    /**
     * -1 means no progress notification has been posted yet; otherwise it holds the last
     * percentage shown, which stops repeat posts.
     */
    private var mLastPercent = -1

    init {
        AppInjector.inject(this, activity.application)
    }

    /**
     * Makes sure the channels exist before posting on the download channel. Every update uses id
     * 11, so each post replaces the previous one and onPostExecute can cancel it by that id.
     */
    private fun showNotification(context: Context, text: String, progress: Int, max: Int) {
        MyLog.dd("[$text][$progress][$max]")

// SharedPreferences の取得
        val prefForNotification = PrefUtil.getSharedPreferences(context)

        NotificationUtil.createNotificationChannels(context, prefForNotification)
        val builder = NotificationCompat.Builder(
            context,
            NotificationUtil.NOTIFICATION_CHANNEL_DOWNLOAD
        )
        builder.setSmallIcon(R.drawable.ic_download)
        builder.setContentTitle("FennoRia")
        builder.setContentText(text)
        // A negative progress or max leaves out the progress bar and shows the text alone.
        if (progress >= 0 && max >= 0) {
            builder.setProgress(max, progress, false)
        }
        builder.setWhen(mStartTime)
        builder.setOngoing(false)

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(11, builder.build())
    }

    override fun doInBackground(vararg args: String): String? {
        var url: String? = mUrl
        MyLog.d("ImageLoadDumpTask: start [$url]")

        // The dispatcher may map a page-style URL to the real media URL. A null result ends the
        // task with no toast.
        if (mediaUrlDispatcher.isMediaUrl(url)) {
            url = mediaUrlDispatcher.getActualMediaUrl(url, true)
        }
        if (url == null) {
            MyLog.ee("url is null")
            return null
        }

        // If the activity is already gone, nothing is downloaded and null is returned.
        val context: Context? = mContextRef.get()
        if (context != null) {
            return MediaDownloadDelegate.downloadAndSaveTo(
                context,
                url,
                mMimeType,
                mDisplayName,
                mFilenameExt,
                object : IOUtil.Callback {
                    // Forwards the loaded and total byte counts to onProgressUpdate as a pair.
                    override fun onDownloaded(loadedLength: Long, contentLength: Long) {
                        publishProgress(loadedLength, contentLength)
                    }
                }
            )
        }
        return null
    }

    /**
     * The delegate's return value is the message shown to the user; null shows nothing.
     */
    override fun onPostExecute(msg: String?) {
        val context = mContextRef.get()
        if (context != null) {
            // Cancels only when onProgressUpdate actually posted a notification.
            if (mLastPercent != -1) {
// ダウンロード中通知をクリア
                val nm =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(11)
            }

            if (msg != null) {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            }
            super.onPostExecute(msg)
        }
    }

    override fun onProgressUpdate(vararg values: Long?) {
        super.onProgressUpdate(*values)

        // Both the loaded and the total count are needed to compute a percentage.
        if (values.size <= 1) {
            return
        }
        val loadedLength = values[0] ?: return
        val contentLength = values[1] ?: return
        // An unknown or zero length posts no notification, which also avoids a division by zero.
        if (contentLength <= 0) {
            return
        }

        // For example, 512 of 2048 bytes gives 51200 / 2048 = 25. Multiplying before dividing
        // keeps whole percentages from rounding down to 0.
        val percent = ((loadedLength * 100) / contentLength).toInt()
        // Many chunk callbacks land on the same whole percentage, so only a change reposts the
        // notification.
        if (mLastPercent == percent) {
            return
        }
        mLastPercent = percent

        val context = mContextRef.get()
        if (context != null) {
            showNotification(context, "Downloading... ($percent%)", percent, 100)
        }
    }

    companion object {
        /**
         * Images fall back to image/jpeg and a jpg extension when the URL's extension is unknown.
         */
        @SuppressLint("DefaultLocale")
        fun startImageLoadDumpTask(activity: Activity, imageUrl: String) {
// 日付時刻ベースのファイル名作成
            val date = Date()
            // Date counts years from 1900 and months from 0, so both are adjusted. The format then
            // yields a name shaped like yyyyMMdd-HHmmss.
            val args = arrayOf<Any>(
                date.year + 1900,
                date.month + 1,
                date.date,
                date.hours,
                date.minutes,
                date.seconds
            )
            val displayName = String.format("%4d%02d%02d-%02d%02d%02d", *args)

// URLの拡張子からmime-type取得
            var fileExtension = MimeTypeMap.getFileExtensionFromUrl(imageUrl)
            val mimeTypeMap = MimeTypeMap.getSingleton()
            val mimeType: String?
            if (fileExtension != null && mimeTypeMap.hasExtension(fileExtension)) {
                mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension)
            } else {
                mimeType = "image/jpeg"
                fileExtension = "jpg"
            }
            MyLog.dd("mimeType detected: [$mimeType], [$fileExtension], url[$imageUrl]")
            // Reached only when the map knows the extension but has no type for it.
            if (mimeType == null) {
                Toast.makeText(activity, "cannot detect mime type($imageUrl)", Toast.LENGTH_LONG)
                    .show()
                return
            }

// 保存実行
            MediaDownloadSaveTask(
                activity,
                imageUrl,
                mimeType,
                displayName,
                fileExtension
            ).parallelExecute()
        }

        /**
         * For videos, a caller-supplied content type wins; only without one is the type guessed
         * from the URL's extension.
         */
        @SuppressLint("DefaultLocale")
        fun startVideoLoadDumpTask(activity: Activity, url: String, contentType: String?) {
// URLの拡張子からmime-type取得
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(url)

// 日付時刻ベースのファイル名作成
            val date = Date()
            val args = arrayOf<Any>(
                date.year + 1900,
                date.month + 1,
                date.date,
                date.hours,
                date.minutes,
                date.seconds
            )
            val displayName = String.format("%4d%02d%02d-%02d%02d%02d", *args)

            var mimeType = contentType
            if (mimeType == null) {
// CONTENT_TYPEが未指定の場合は自動推定
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
                MyLog.dd("guess ContentType[$mimeType]")
                if (mimeType == null) {
                    Toast.makeText(
                        activity,
                        "cannot detect mime type($url)",
                        Toast.LENGTH_LONG
                    )
                        .show()
                    return
                }
            } else {
                MyLog.dd("ContentType[$mimeType]")
            }

            MediaDownloadSaveTask(
                activity,
                url,
                mimeType,
                displayName,
                fileExtension
            ).parallelExecute()
        }

        /**
         * Downloads the highest-bitrate variant of the entity; if there is no variant, nothing
         * happens.
         */
        fun startVideoLoadDumpTask(activity: Activity, ee: MediaEntity) {
            val vv = Twitter4JUtil.getMaxBitrateVideoVariant(ee)
            if (vv != null) {
                startVideoLoadDumpTask(activity, vv.url, vv.contentType)
            }
        }
    }
}
