/*
 * Shows the post worker's status in the system notification shade. Every notification uses ID 10
 * on the "channel_toot" channel, so a progress update, an error or a cancel always replaces
 * whatever the worker showed before. publishProgress formats a progress line and passes it to
 * showNotification. showErrorNotification builds a tapable notification that reopens the compose
 * screen with the failed draft. Both notification paths stamp the notification with mStartTime,
 * which callers set beforehand, and post through doNotify on the main dispatcher.
 */
package com.fennoria.compose_bsky.worker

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

class BlueskyPostWorkerNotificationPresenter(private val worker: BlueskyPostWorker) {

    private val logger = worker.logger
    val context: Context
        get() = worker.context
    /**
     * Epoch-millisecond time shown on every notification; it stays 0 unless the worker assigns it
     * before notifying.
     */
    internal var mStartTime = 0L

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means an existing matching PendingIntent gets its
     * extras replaced, so a tap delivers the newest draft key and error message.
     */
    private fun createPendingIntent(intent: Intent): PendingIntent {
        return PendingIntent.getActivity(
            context, 0, intent,
            TkUtil.pendingIntentImmutableFlagIfOverM or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Notification manager calls are switched to the main dispatcher, so callers may invoke this
     * from any coroutine context.
     */
    private suspend fun doNotify(notificationId: Int, notification: Notification) {
        withContext(Dispatchers.Main) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, notification)
        }
    }

    suspend fun clearNotification() {
        withContext(Dispatchers.Main) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Cancels ID 10, the same ID both show methods post with, so it removes either
            // progress or error notifications.
            notificationManager.cancel(10)
        }
    }

    /**
     * 進捗表示
     * @param notificationTitle 通知のタイトル
     * @param currentProgress   現在の進捗
     * @param maxProgress       最大の進捗
     */
    suspend fun publishProgress(notificationTitle: String, currentProgress: Int, maxProgress: Int) {
        // A maximum of 100 is treated as a percentage. For example, 42 of 100 gives "Title [42%]",
        // while 2 of 4 gives "Title [2/4]". The text becomes the body, and no title is set.
        if (maxProgress == 100) {
            showNotification(null, "$notificationTitle [$currentProgress%]", currentProgress, maxProgress)
        } else {
            showNotification(null, "$notificationTitle [$currentProgress/$maxProgress]", currentProgress, maxProgress)
        }
    }

    suspend fun showErrorNotification(draftKey: Long, body: CharSequence?) {
        // A null body becomes empty. The full text goes into the intent extra before the display
        // copy is cut down below.
        var bodyCS = body ?: ""
        logger.dd(bodyCS.toString())
        val intent = context.asMainActivityProvider().activityProvider.createBlueskyPostComposeActivityIntent(context, AccountIdWIN.DEFAULT)
        intent.putExtra("RESTORE_DRAFT_KEY", draftKey)
        intent.putExtra("ERROR_MESSAGE", bodyCS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = createPendingIntent(intent)
        val builder = NotificationCompat.Builder(context, "channel_toot")
        builder.setContentIntent(pendingIntent)
        builder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
        // Only the visible title and text are trimmed. A 250-character error shows its first 100
        // characters, while the compose screen still receives all 250.
        if (bodyCS.length > 100) {
            bodyCS = bodyCS.subSequence(0, 100).toString()
        }
        builder.setContentTitle(bodyCS)
        builder.setSubText(context.getString(R.string.app_name))
        builder.setContentText(bodyCS)
        builder.setWhen(mStartTime)
        // Ongoing means the user cannot swipe it away; it stays until clearNotification or a later
        // notification replaces ID 10.
        builder.setOngoing(true)

        // notify
        doNotify(10, builder.build())
    }

    suspend fun showNotification(title: String?, body: String, currentProgress: Int, maxProgress: Int) {
        logger.dd("[$title][$body]")
        // create channels
        val pref = NotificationRepository(MyLogger(""), context)
        // Channels are created on every call, before the builder references "channel_toot".
        NotificationUtil.createNotificationChannels(context, pref)
        // タップ時のインテント作成
        val intent = context.asMainActivityProvider().activityProvider.createMainActivityIntent(context)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = createPendingIntent(intent)

        // Notification 作成
        val builder = NotificationCompat.Builder(context, "channel_toot")
        builder.setContentIntent(pendingIntent)
        builder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
        // With a null title, no content title is set, and only the body line appears.
        title?.run { builder.setContentTitle(title) }
        builder.setSubText(context.getString(R.string.app_name))
        builder.setContentText(body)

        // プログレス表示
        if (currentProgress >= 0 && maxProgress >= 0) {
            builder.setProgress(maxProgress, currentProgress, false) // max, current, indeterminate
        }

        // 開始時刻の設定
        builder.setWhen(mStartTime)

        builder.setOngoing(false)

        // notify
        doNotify(10, builder.build())
    }
}
