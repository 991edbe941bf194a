/*
 * Builds and posts the post worker's status notifications on the "channel_toot" channel. Every
 * notification uses ID 10, so a progress update, an error report or a cancel replaces whatever
 * entry is already showing. publishProgress formats its counter and hands off to showNotification,
 * which is the shared progress path. showErrorNotification builds a tappable entry that reopens
 * the compose screen with the draft key. Posting and cancelling both switch to the main
 * dispatcher, and both builders take their timestamp from mStartTime.
 */
package com.fennoria.publish_bsky.worker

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

    val context: Context
        get() = worker.context

    private val logger = worker.logger

    /**
     * The request code is always 0, so intents that match by component and action share one
     * PendingIntent. FLAG_UPDATE_CURRENT then overwrites its extras, which means a newer error
     * notification's draft key replaces an older one's.
     */
    private fun createPendingIntent(intent: Intent): PendingIntent {
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or TkUtil.pendingIntentImmutableFlagIfOverM
        )
    }

    private suspend fun doNotify(notificationId: Int, notification: Notification) {
        withContext(Dispatchers.Main) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
                notificationId,
                notification
            )
        }
    }

    /**
     * Cancels ID 10, which removes whichever progress or error notification is currently showing.
     */
    suspend fun clearNotification() {
        withContext(Dispatchers.Main) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(10)
        }
    }

    @Suppress("unused")
    suspend fun publishProgress(text: String, progress: Int, max: Int) {
        // Example: progress 40 with max 100 gives "text [40%]", and progress 3 with max 5 gives
        // "text [3/5]". The title is null, so no ticker is set.
        if (max == 100) {
            showNotification(null, "$text [$progress%]", progress, max)
        } else {
            showNotification(null, "$text [$progress/$max]", progress, max)
        }
    }

    suspend fun showErrorNotification(draftKey: Long, errorMessage: CharSequence?) {
        // A null message becomes an empty string, so neither the logged text, the intent extra nor
        // the notification text is ever null.
        val message = errorMessage ?: ""
        logger.dd { message.toString() }
        // 画面を開いて draftKey を表示する（再編集させる）
        val intent = context.asMainActivityProvider().activityProvider.createBlueskyPostComposeActivityIntent(context, AccountIdWIN.DEFAULT)
        intent.putExtra("RESTORE_DRAFT_KEY", draftKey)
        intent.putExtra("ERROR_MESSAGE", message)
        // The presenter's context comes from the worker rather than an activity, so the new-task
        // flag is needed to start an activity from the notification.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val pendingIntent = createPendingIntent(intent)
        val helper = NotificationCompat.Builder(context, "channel_toot").let { builder ->
            builder.setContentIntent(pendingIntent)
            builder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
            // The ticker and content text are cut to the first 100 characters, but the intent
            // extra keeps the full message. A 150-character error therefore shows 100 characters.
            val maxLengthText = if (message.length > 100) {
                message.subSequence(0, 100).toString()
            } else {
                message
            }
            builder.setTicker(maxLengthText) // ticker/heads-up
            builder.setContentTitle(context.getString(R.string.app_name))
            builder.setContentText(maxLengthText)
            val startTime = mStartTime
            builder.setWhen(startTime)
            builder.setAutoCancel(true) // タップで通知を消す
            builder
        }
        val notification = helper.build()
        doNotify(10, notification)
    }

    /**
     * Shown as the notification time by both builders. It is 0 unless something assigns it before
     * a notification is built.
     */
    internal var mStartTime: Long = 0

    suspend fun showNotification(title: String?, text: String, progress: Int, max: Int) {
        logger.dd { "[$title][$text]" }

        // チャンネル登録
        NotificationUtil.createNotificationChannels(context, NotificationRepository(MyLogger(""), context))

        // 通知
        val intent = context.asMainActivityProvider().activityProvider.createMainActivityIntent(context)
        // This is needed for the same reason as in the error path, because the context here is not
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = createPendingIntent(intent)
        val helper = NotificationCompat.Builder(context, "channel_toot").let { builder ->
            builder.setContentIntent(pendingIntent)
            builder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
            if (title != null) {
                builder.setTicker(title) // ticker/heads-up
            }
            builder.setContentTitle(context.getString(R.string.app_name))
            builder.setContentText(text)
            // A negative progress or max leaves out the bar. For example, (-1, -1) shows only the
            // text.
            if (progress >= 0 && max >= 0) {
                builder.setProgress(max, progress, false)
            }
            val startTime = mStartTime
            builder.setWhen(startTime)
            // This entry is not cleared on tap, so it stays until clearNotification runs or
            // another notification with ID 10 replaces it.
            builder.setAutoCancel(false)
            builder
        }
        val notification = helper.build()
        doNotify(10, notification)
    }
}
