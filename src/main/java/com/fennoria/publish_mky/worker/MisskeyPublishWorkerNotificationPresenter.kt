/*
 * Shows the status of a MisskeyPublishWorker run as Android notifications. Progress, error and
 * clear all use the same notification id 10, so each call replaces or removes whatever the
 * previous one showed. Tapping a progress notification opens the main activity. Tapping an error
 * notification reopens the publish screen with the draft key and the message, so the note can be
 * restored. NotificationManager calls are switched to the main dispatcher, and every notification
 * takes its timestamp from mStartTime.
 */
package com.fennoria.publish_mky.worker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

class MisskeyPublishWorkerNotificationPresenter(
    private val worker: MisskeyPublishWorker) {

    private val logger: MyLogger = worker.logger
    /**
     * Used as the when-time of every notification. It is internal so the worker module can set it,
     * and it stays 0 until assigned.
     */
    internal var mStartTime: Long = 0

    val context: Context get() = worker.context

    /**
     * Every intent uses request code 0 with FLAG_UPDATE_CURRENT. A matching earlier PendingIntent
     * therefore gets its extras replaced, for example a newer RESTORE_DRAFT_KEY.
     */
    private fun createPendingIntent(intent: Intent): PendingIntent {
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or TkUtil.pendingIntentImmutableFlagIfOverM
        return PendingIntent.getActivity(context, 0, intent, flags)
    }

    private suspend fun doNotify(notificationId: Int, notification: Notification) {
        // NotificationManager is called on the main dispatcher, so these suspend functions can be
        // called from the worker's background coroutine.
        withContext(Dispatchers.Main) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, notification)
        }
    }

    /**
     * 要求された通知のクリア（IDは決め打ち
     */
    suspend fun clearNotification() {
        withContext(Dispatchers.Main) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Id 10 is the one both builders post with, so this removes a showing progress or
            // error notification alike.
            notificationManager.cancel(10)
        }
    }

    /**
     * 進捗表示
     */
    suspend fun publishProgress(message: String, result: Int, progressMax: Int) {

        // Example: message "Upload", result 42, max 100 gives "Upload [42%]". Result 1, max 3
        // gives "Upload [1/3]". Either way no title is passed.
        if (progressMax == 100) {
            // 最大値が100の場合はパーセント表示
            showNotification(null, "$message [$result%]", result, progressMax)
        } else {
            showNotification(null, "$message [$result/$progressMax]", result, progressMax)
        }
    }

    /**
     * エラー通知の表示
     */
    suspend fun showErrorNotification(restoreDraftKey: Long, message: CharSequence?) {
        var messageV = message
        // A null message becomes empty text, so the extra and the notification text are always
        // set.
        if (messageV == null) {
            messageV = ""
        }
        logger.dd { messageV.toString() }

        // The publish screen is opened with the default account id; the draft key in the extras is
        // what restores the note.
        val intent = context.asMainActivityProvider().activityProvider.createMisskeyPublishActivityIntent(context, AccountIdWIN.DEFAULT)

        // パラメータを設定
        intent.putExtra("RESTORE_DRAFT_KEY", restoreDraftKey)
        intent.putExtra("ERROR_MESSAGE", messageV)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val contentIntent = createPendingIntent(intent)

        val notificationBuilder = NotificationCompat.Builder(context, "channel_note")
        notificationBuilder.setContentIntent(contentIntent)

        notificationBuilder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))

        run {
            // Only the first 100 characters are kept for display. A 250-character error shows
            // characters 0 to 99, and the truncated text also becomes the content text below.
            if (messageV.length > 100) {
                messageV = messageV.subSequence(0, 100).toString()
            }
            notificationBuilder.t(messageV)
        }
        notificationBuilder.setContentTitle(context.getString(R.string.app_name))
        notificationBuilder.setContentText(messageV)
        notificationBuilder.setWhen(mStartTime)
        // The error notification goes away when tapped, unlike the progress one, which stays.
        notificationBuilder.setAutoCancel(true)
        val notification = notificationBuilder.build()

        doNotify(10, notification)
    }

    /**
     * 通知の表示
     */
    suspend fun showNotification(title: String?, text: String, result: Int, progressMax: Int) {
        logger.dd { "[$title][$text]" }

        // The channels are created here before the builder refers to the "channel_note" channel.
        val repository = NotificationRepository(MyLogger(""), context)
        NotificationUtil.createNotificationChannels(context, repository)

        // お知らせタップ時
        val intent = context.asMainActivityProvider().activityProvider.createMainActivityIntent(context)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val contentIntent = createPendingIntent(intent)

        // 通知Builder
        val notificationBuilder = NotificationCompat.Builder(context, "channel_note")
        notificationBuilder.setContentIntent(contentIntent)

        // 各種設定
        notificationBuilder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
        title?.let {
            notificationBuilder.t(it)
        }
        notificationBuilder.setContentTitle(context.getString(R.string.app_name))
        notificationBuilder.setContentText(text)
        // A negative result or max, such as -1, gives a text-only notification with no progress
        // bar. Any non-negative pair draws a determinate bar.
        if (result >= 0 && progressMax >= 0) {
            val maxValue = progressMax
            val progress = result
            val indeterminate = false
            notificationBuilder.setProgress(maxValue, progress, indeterminate)
        }
        notificationBuilder.setWhen(mStartTime)
        // The notification stays until it is cleared with clearNotification or replaced by the
        // next one posted on id 10.
        notificationBuilder.setAutoCancel(false)
        val notification = notificationBuilder.build()

        // 通知
        doNotify(10, notification)
    }


}
