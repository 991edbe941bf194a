/*
 * Builds and posts the status-bar notifications for a Mastodon publish worker: an upload progress
 * notification that opens the main screen, and an error notification that reopens the editor with
 * the saved draft. Both kinds use notification id 10 on the "channel_toot" channel, so each post
 * replaces whatever is showing and clearNotification removes either one. mStartTime is used as the
 * timestamp of every notification. Posting and cancelling always switch to the main dispatcher.
 */
package com.fennoria.publish_mst.worker

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.NotificationIconType
import com.fennoria.shared_core.R
import com.fennoria.shared_core.asMainActivityProvider
import com.fennoria.shared_core.repository.NotificationRepository
import com.fennoria.shared_core.util.NotificationUtil

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MastodonPublishWorkerNotificationPresenter(private val worker: MastodonPublishWorker) {
    private val logger = worker.logger

    val context: Context
        get() = worker.context

    /**
     * Passed to setWhen for every notification. It stays 0 unless a caller in the module assigns
     * it before notifying.
     */
    internal var mStartTime = 0L

    /**
     * Request code is always 0 with FLAG_UPDATE_CURRENT, so a matching pending intent that is
     * already held gets this intent's extras, and the latest draft key and error message win.
     */
    private fun createPendingIntent(intent: Intent): PendingIntent {
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or TkUtil.pendingIntentImmutableFlagIfOverM
        return PendingIntent.getActivity(context, 0, intent, pendingIntentFlags)
    }

    /**
     * Posting with an id that is already shown replaces that notification instead of adding a
     * second one.
     */
    private suspend fun doNotify(notificationId: Int, notification: Notification) {
        withContext(Dispatchers.Main) {
            // 通知
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(notificationId, notification)
        }
    }

    /**
     * 10 is the only id this class posts, so this removes either the progress or the error
     * notification.
     */
    suspend fun clearNotification() {
        withContext(Dispatchers.Main) {
            // 通知をクリアする
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(10)
        }
    }

    /**
     * A totalBytes of exactly 100 is read as a percentage: ("a.jpg", 40, 100) shows "a.jpg [40%]",
     * while (40, 2048) shows "a.jpg [40/2048]". Both cases pass the same numbers on as the
     * progress bar.
     */
    suspend fun publishProgress(fileName: String, writtenBytes: Int, totalBytes: Int) {
        if (totalBytes == 100) {
            // パーセント表示
            showNotification(null, "$fileName [${writtenBytes}%]", writtenBytes, totalBytes)
        } else {
            // 進捗実況
            showNotification(null, "$fileName [$writtenBytes/$totalBytes]", writtenBytes, totalBytes)
        }
    }

    /**
     * A null message becomes the empty string. The untruncated text is logged and stored in the
     * ERROR_MESSAGE extra, so the editor opened for the default account receives the full message
     * along with RESTORE_DRAFT_KEY.
     */
    suspend fun showErrorNotification(draftKey: Long, errorMessage: CharSequence?) {
        // エラー内容
        var errorMessage2 = errorMessage ?: ""
        logger.dd { "$errorMessage2" }

        // 編集画面用Intentを生成する
        val intent = context.asMainActivityProvider().activityProvider.createMastodonPublishActivityIntent(context, AccountIdWIN.DEFAULT).apply {
            putExtra("RESTORE_DRAFT_KEY", draftKey)
            putExtra("ERROR_MESSAGE", errorMessage2)
            // The intent is started from a notification rather than an activity, which is why it
            // needs a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // 編集画面PendingIntent
        val pendingIntent = createPendingIntent(intent)

        // 通知生成
        val builder = NotificationCompat.Builder(context, "channel_toot")
        builder.setContentIntent(pendingIntent)
        builder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))

        // 長すぎる場合は切り詰める
        if (errorMessage2.length > 100) {
            errorMessage2 = errorMessage2.subSequence(0, 100).toString()
        }
        builder.setTicker(errorMessage2)

        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(errorMessage2)
        builder.setWhen(mStartTime)
        builder.setAutoCancel(true) // 通知タップ時に消す
        val notification = builder.build()

        doNotify(10, notification)
    }

    /**
     * Creates the notification channels if needed on every call, so a progress update can be
     * posted before anything else has set them up. The title only feeds the ticker, and the
     * content title is always the app name.
     */
    suspend fun showNotification(title: String?, body: String, current: Int, max: Int) {
        logger.dd {
            "[$title][$body]"
        }

        // 必要なら通知チャンネル作成
        val notificationRepository = NotificationRepository(MyLogger(""), context)
        NotificationUtil.createNotificationChannels(context, notificationRepository)

        // 画面起動用Intent(アプリ起動)
        val intent = context.asMainActivityProvider().activityProvider.createMainActivityIntent(context)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // 画面起動用PendingIntent
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or TkUtil.pendingIntentImmutableFlagIfOverM
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingIntentFlags)

        // 通知生成
        val builder = NotificationCompat.Builder(context, "channel_toot")
        builder.setContentIntent(pendingIntent)
        builder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
        title?.let { builder.setTicker(it) }
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(body)

        // 進捗バー
        if (current >= 0 && max >= 0) {
            builder.setProgress(max, current, false)
        }

        builder.setWhen(mStartTime)
        builder.setAutoCancel(false) // 通知タップ時に消さない
        val notification = builder.build()

        doNotify(10, notification)
    }
}
