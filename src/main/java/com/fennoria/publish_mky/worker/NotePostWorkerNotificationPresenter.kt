/*
 * Builds and posts the note-posting notifications for a NotePostWorker, taking the context and
 * logger from that worker. Progress notifications and error notifications both use notification id
 * 10 on the channel_note channel. Because of this, an error replaces the progress display, and
 * clearNotification removes whichever one is showing. Posting and cancelling switch to the main
 * dispatcher. mStartTime supplies every notification's timestamp and stays 0 until something
 * assigns it.
 */
package com.fennoria.publish_mky.worker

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

class NotePostWorkerNotificationPresenter(private val worker: NotePostWorker) {

    private val logger = worker.logger

    /**
     * Read from the worker on every access rather than cached.
     */
    val context: Context
        get() = worker.context

    private fun createPendingIntent(intent: Intent): PendingIntent {
        // Both notification kinds use the request code NotePostWorker.PI_REQUEST_CODE_NOTE. With
        // FLAG_UPDATE_CURRENT, an existing matching PendingIntent is reused but takes the new
        // intent's extras.
        return PendingIntent.getActivity(context, NotePostWorker.PI_REQUEST_CODE_NOTE, intent, TkUtil.pendingIntentImmutableFlagIfOverM or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private suspend fun doNotify(id: Int, notification: Notification) {
        withContext(Dispatchers.Main) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(id, notification)
        }
    }

    suspend fun clearNotification() {
        withContext(Dispatchers.Main) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(10)
        }
    }

    suspend fun publishProgress(text: String, postedCount: Int, requestCount: Int) {
        // A request count of exactly 100 is shown as a percentage: postedCount 42 gives "text
        // [42%]". Any other count is shown as a fraction, e.g. 3 of 5 gives "text [3/5]". Either
        // way the bar plots postedCount against requestCount.
        if (requestCount == 100) {
            showNotification(
                ticker = null,
                text = "$text [$postedCount%]",
                progress = postedCount,
                progressMax = requestCount
            )
        } else {
            showNotification(
                ticker = null,
                text = "$text [$postedCount/$requestCount]",
                progress = postedCount,
                progressMax = requestCount
            )
        }
    }

    suspend fun showErrorNotification(saveDraftKey: Long, errorMessage: CharSequence?) {
        var errorMessageActual : CharSequence = errorMessage ?: ""

        logger.dd { errorMessageActual.toString() }

        // notification intent
        val intent = context.asMainActivityProvider().activityProvider.createNoteComposeActivityIntent(context, AccountIdWIN.DEFAULT)
        intent.putExtra("RESTORE_DRAFT_KEY", saveDraftKey)
        intent.putExtra(
            "ERROR_MESSAGE",
            errorMessageActual
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val pi = createPendingIntent(intent)

        val builder = NotificationCompat.Builder(context, "channel_note")
        builder.setContentIntent(pi)
        builder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))

        // Truncation happens after the intent is filled, so only the visible ticker and text are
        // cut. For example, a 250-character message shows just its first 100 characters.
        if (errorMessageActual.length > 100) {
            errorMessageActual = errorMessageActual.subSequence(0, 100).toString()
        }

        builder.setTicker(errorMessageActual)
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(errorMessageActual)
        builder.setWhen(mStartTime)
        // Auto-cancel makes the error disappear once tapped, unlike the progress notification.
        builder.setAutoCancel(true)

        val notification = builder.build()

        doNotify(10, notification)
    }

    suspend fun showNotification(
        ticker: String?,
        text: String,
        progress: Int,
        progressMax: Int
    ) {
        logger.dd { "[$ticker][$text]" }

        // Create notification channels
        val repository = NotificationRepository(MyLogger(""), context)
        NotificationUtil.createNotificationChannels(context, repository)

        // notification intent
        val intent = context.asMainActivityProvider().activityProvider.createMainActivityIntent(context)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val pi = createPendingIntent(intent)

        val builder = NotificationCompat.Builder(context, "channel_note")
        builder.setContentIntent(pi)
        builder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))

        if (ticker != null) {
            builder.setTicker(ticker)
        }
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(text)
        // A negative progress or maximum leaves out the progress bar, e.g. progress -1 with max -1
        // shows the text only.
        if (progress >= 0 && progressMax >= 0) {
            builder.setProgress(progressMax, progress, false)
        }
        builder.setWhen(mStartTime)
        builder.setAutoCancel(false)

        val notification = builder.build()

        doNotify(10, notification)
    }

    internal var mStartTime: Long = 0
}
