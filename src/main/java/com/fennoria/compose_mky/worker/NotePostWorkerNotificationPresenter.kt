/*
 * Builds and posts the status notifications of a note-posting worker. Every notification uses the
 * fixed id 10 on channel "channel_note", so a progress, error or clear call replaces or removes
 * whatever the previous call showed. publishProgress formats a label and hands it to
 * showNotification. showErrorNotification posts a notification the user cannot swipe away, whose
 * tap reopens the compose screen carrying the draft key and the message. Posting and cancelling
 * switch to the main dispatcher, and both kinds of notification show mStartTime as their
 * timestamp.
 */
package com.fennoria.compose_mky.worker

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

    val context: Context
        get() = worker.context

    /**
     * Value passed to setWhen by both builders; it stays 0 unless a caller assigns it before a
     * notification is shown.
     */
    internal var mStartTime: Long = 0

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means a later matching intent overwrites the extras,
     * such as the draft key, of an earlier pending intent instead of creating a new one.
     */
    private fun createPendingIntent(intent: Intent): PendingIntent {
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or TkUtil.pendingIntentImmutableFlagIfOverM
        )
    }

    /**
     * Id 10 is the only id doNotify is ever given, so this removes whichever progress or error
     * notification is currently showing.
     */
    suspend fun clearNotification() {
        withContext(Dispatchers.Main) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(10)
        }
    }

    /**
     * A total of exactly 100 is shown as a percentage, e.g. i=42 gives "Area [42%]", while i=3,
     * total=7 gives "Area [3/7]"; no ticker is passed, and the bar is drawn because both values
     * are non-negative.
     */
    suspend fun publishProgress(watchAreaName: String, i: Int, total: Int) {
        if (total == 100) {
            val message = "$watchAreaName [$i%]"
            showNotification(null, message, i, total)
        } else {
            val message = "$watchAreaName [$i/$total]"
            showNotification(null, message, i, total)
        }
    }

    private suspend fun doNotify(notificationId: Int, build: Notification) {
        withContext(Dispatchers.Main) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, build)
        }
    }

    @Suppress("SameParameterValue")
    suspend fun showErrorNotification(draftKey: Long, message: CharSequence?) {
        val spannableString = message ?: ""
        logger.dd(spannableString.toString())
        // Resume intent
        val resumeIntent = context
            .asMainActivityProvider()
            .activityProvider
            .createNoteComposeActivityIntent(context, AccountIdWIN.DEFAULT)
        // The draft key and the full, untruncated message travel as extras on the intent that the
        // tap opens.
        resumeIntent.putExtra("RESTORE_DRAFT_KEY", draftKey)
        resumeIntent.putExtra("ERROR_MESSAGE", spannableString)
        resumeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = createPendingIntent(resumeIntent)

        // 通知UI を構築
        val builder = NotificationCompat.Builder(context, "channel_note")
        builder.setContentIntent(pendingIntent)
        builder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
        // Only the first 100 characters are kept, so a 250-character message shows characters 0 to
        // 99; the same text is used for both the ticker and the body.
        val ticker = if (spannableString.length > 100) {
            spannableString.subSequence(0, 100).toString()
        } else {
            spannableString
        }
        builder.setTicker(ticker)
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(ticker)
        builder.setWhen(mStartTime)
        // Ongoing keeps the error visible until clearNotification or a later showNotification
        // replaces it, since showNotification resets ongoing to false.
        builder.setOngoing(true)
        val notification = builder.build()

        // 通知実行
        doNotify(10, notification)
    }

    suspend fun showNotification(
        ticker: String?,
        text: String,
        currentProgress: Int,
        maxProgress: Int,
    ) {
        logger.dd("[$ticker][$text]")
        // 通知チャンネル構築
        NotificationUtil.createNotificationChannels(
            context,
            NotificationRepository(MyLogger(""), context)
        )

        // 戻り先の画面
        val resumeIntent = context.asMainActivityProvider().activityProvider.createMainActivityIntent(context)
        resumeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = createPendingIntent(resumeIntent)

        // 通知UI を構築
        val builder = NotificationCompat.Builder(context, "channel_note")
        builder.setContentIntent(pendingIntent)
        builder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
        if (ticker != null) {
            builder.setTicker(ticker)
        }
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(text)
        // A negative value in either argument skips the bar entirely, e.g. currentProgress -1
        // shows text only.
        if (currentProgress >= 0 && maxProgress >= 0) {
            builder.setProgress(maxProgress, currentProgress, false)
        }
        builder.setWhen(mStartTime)
        builder.setOngoing(false)
        val notification = builder.build()

        // 通知実行
        doNotify(10, notification)
    }
}
