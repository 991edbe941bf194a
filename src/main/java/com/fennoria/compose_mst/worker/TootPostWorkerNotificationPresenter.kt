/*
 * Posts, updates and removes one status-bar notification for a posting worker, using the worker's
 * logger and context. The progress and error paths each build a NotificationCompat notification on
 * channel "channel_toot" with a PendingIntent that opens an activity. Each then passes it to
 * doNotify, which posts it on the main dispatcher. Progress, error and clearNotification all use
 * id 10, so an error notification replaces the progress one, and clearNotification removes
 * whichever is showing. mStartTime supplies the displayed timestamp, so assign it before the first
 * notification.
 */
package com.fennoria.compose_mst.worker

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

class TootPostWorkerNotificationPresenter(private val worker: TootPostWorker) {
    private val logger: MyLogger = worker.logger

    val context: Context
        get() = worker.context

    /**
     * Passed to setWhen for every notification; it stays 0 unless the caller assigns it.
     */
    internal var mStartTime: Long = 0

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot for matching intents,
     * so a later call replaces the extras of an earlier one; TkUtil supplies the immutable flag
     * bit that is ORed in.
     */
    private fun createPendingIntent(intent: Intent): PendingIntent {
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
                or TkUtil.pendingIntentImmutableFlagIfOverM
        )
    }

    /**
     * A total of 100 is shown as a percent. For example, total 100 and current 40 gives "text
     * [40%]", while total 4 and current 2 gives "text [2/4]". The title is null, so no ticker is
     * set.
     */
    suspend fun publishProgress(statusText: String, current: Int, total: Int) {
        // total == 100 is shown as a percentage
        if (total == 100) {
            showNotification(
                null,
                "$statusText [$current%]",
                current,
                total
            )
        } else {
            showNotification(
                null,
                "$statusText [$current/$total]",
                current,
                total
            )
        }
    }

    suspend fun showErrorNotification(draftKey: Long, errorMessage: CharSequence?) {
        val errorMessageSafe = errorMessage ?: ""
        logger.dd(errorMessageSafe.toString())

        // Intent to open Activity
        val intent = (context.asMainActivityProvider()
            .activityProvider
            .createTootComposeActivityIntent(context, AccountIdWIN.DEFAULT)
            .apply {
                // The draft key and the full, untruncated message travel as extras to the compose
                // screen that the notification opens.
                putExtra("RESTORE_DRAFT_KEY", draftKey)
                putExtra("ERROR_MESSAGE", errorMessageSafe)

                // The intent is launched from a notification, not from an activity, so it needs a
                // new task.
                this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        val pendingIntentForOpenActivity = createPendingIntent(intent = intent)

        // Only the ticker and content text are shortened. For example, a 250-character message
        // shows its first 100 characters, while the intent extra keeps all 250.
        val shortErrorMessage =
            if (errorMessageSafe.length > 100) {
                errorMessageSafe.subSequence(0, 100).toString()
            } else {
                errorMessageSafe
            }

        // Build notification
        val builder = NotificationCompat.Builder(context, "channel_toot")
        // Auto-cancel is true here, so tapping dismisses the error, unlike the progress
        // notification, which stays.
        builder.setContentIntent(pendingIntentForOpenActivity)
            .setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
            .setTicker(shortErrorMessage)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(shortErrorMessage)
            .setWhen(mStartTime)
            .setAutoCancel(true)

        // Notify
        val notification = builder.build()
        doNotify(10, notification)
    }

    /**
     * The title is used only for the ticker and the log line, and the content title is always the
     * app name. Notification channels are recreated on every call before the notification is
     * built.
     */
    suspend fun showNotification(
        title: String?,
        statusText: String?,
        current: Int,
        total: Int
    ) {
        logger.dd("[$title][$statusText]")

        // Reset notification channel
        NotificationUtil.createNotificationChannels(
            context = context,
            notificationRepository = NotificationRepository(mLogger = MyLogger(""), context = context)
        )

        // Intent to open Activity
        val intent = (context.asMainActivityProvider()
            .activityProvider
            .createMainActivityIntent(context = context)
            .apply {
                this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        val pendingIntentForOpenActivity = createPendingIntent(intent = intent)

        // Build notification
        val builder = NotificationCompat.Builder(context, "channel_toot")
        builder.setContentIntent(pendingIntentForOpenActivity)
            .setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
            .apply {
                if (title != null) {
                    setTicker(title)
                }
            }
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(statusText)
            .apply {
                // 進捗状況の設定
                if (current >= 0 && total >= 0) {
                    // Passing -1 for current or total skips the progress bar. For example, (3, 10)
                    // draws 3 of 10, but (-1, 10) shows text only.
                    setProgress(total, current, false)
                }
            }
            .setWhen(mStartTime)
            .setAutoCancel(false)

        // Notify
        val notification = builder.build()
        doNotify(10, notification)
    }
    /**
     * Both notify and cancel run on Dispatchers.Main, so callers can invoke them from any
     * coroutine context.
     */
    private suspend fun doNotify(notificationId: Int, notification: Notification) {
        withContext(Dispatchers.Main) {
            val nm = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(notificationId, notification)
        }
    }

    suspend fun clearNotification() {
        withContext(Dispatchers.Main) {
            val nm = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // This shares id 10 with both notification paths, so it removes the progress or error
            // notification, whichever is current.
            nm.cancel(10)
        }
    }
}
