/*
 * Posts and clears the single status notification of a TwitterPublishWorker, using that worker's
 * context and logger. Progress goes through publishProgress into showNotification, which builds a
 * notification that opens the main activity. showErrorNotification instead builds one that reopens
 * the publish screen, carrying the draft key, error text and quote flag as extras. Both post under
 * id 10, so each call overwrites the previous one, and clearNotification removes whichever is
 * shown. mStartTime is set by the caller and becomes the timestamp of every notification.
 */
package com.fennoria.publish_tw.worker

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.fennoria.domain.AccountId
import com.fennoria.domain.NotificationIconType
import com.fennoria.shared_core.R
import com.fennoria.shared_core.asMainActivityProvider
import com.fennoria.shared_core.repository.NotificationRepository
import com.fennoria.shared_core.util.NotificationUtil

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TwitterPublishWorkerNotificationPresenter(private val worker: TwitterPublishWorker) {
    /**
     * Passed to setWhen on every notification; it stays 0 unless the worker assigns it.
     */
    internal var mStartTime: Long = 0L
    val context: Context
        get() = worker.context

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means an existing matching PendingIntent gets this
     * intent's extras, so the latest draft key and message win.
     */
    private fun createPendingIntent(intent: Intent): PendingIntent? {
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or TkUtil.pendingIntentImmutableFlagIfOverM
        )
    }

    /**
     * Posts on the main dispatcher, and reusing an id replaces whatever notification is already
     * shown under it.
     */
    private suspend fun doNotify(notifyId: Int, notification: Notification?) {
        withContext(Dispatchers.Main) {
            val mgr =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.notify(notifyId, notification)
        }
    }

    suspend fun clearNotification() {
        withContext(Dispatchers.Main) {
            val mgr =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Both notify paths use id 10, so this removes the progress notification and the error
            // notification alike.
            mgr.cancel(10)
        }
    }

    suspend fun publishProgress(message: String?, current: Int, max: Int) {
        // A max of exactly 100 is read as a percentage: ("Sending", 40, 100) gives "Sending
        // [40%]", while ("Sending", 3, 5) gives "Sending [3/5]". A null message prints as "null".
        if (max == 100) {
            showNotification(null, "$message [$current%]", current, max)
        } else {
            showNotification(null, "$message [$current/$max]", current, max)
        }
    }

    suspend fun showErrorNotification(recoverDraftKey: Long, errorMessage: CharSequence?, convertToQuoteTweet: Boolean) {
        // A null error becomes empty text, so the extra and the length check below always have a
        // value.
        var errorMessageText: CharSequence = errorMessage ?: ""
        logger.dd { "[$errorMessageText]" }
        val activityProvider = context.asMainActivityProvider().activityProvider
        val intent = activityProvider.createTwitterPublishActivityIntent(context, AccountId.DEFAULT)
        intent.putExtra("RESTORE_DRAFT_KEY", recoverDraftKey)
        intent.putExtra("ERROR_MESSAGE", errorMessageText)
        intent.putExtra("CONVERT_TO_QUOTE_TWEET_FLAG", convertToQuoteTweet)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val contentIntent = createPendingIntent(intent)

        val builder = NotificationCompat.Builder(context, "channel_tweet").apply {
            setContentIntent(contentIntent)
            setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
            // ticker and text are limited to 100 characters
            if (errorMessageText.length > 100) {
                // A 150-character message keeps characters 0 to 99 here, while the ERROR_MESSAGE
                // extra already holds the full text because it was put before truncation.
                errorMessageText = errorMessageText.subSequence(0, 100).toString()
            }
            setTicker(errorMessageText)
            setContentTitle(context.getString(R.string.app_name))
            setContentText(errorMessageText)
            setWhen(mStartTime)
            // Tapping dismisses the error notification, unlike the progress one.
            setAutoCancel(true)
        }

        doNotify(10, builder.build())
    }

    suspend fun showNotification(ticker: String?, text: String?, progressCurrent: Int, progressMax: Int) {
        logger.dd { "[$ticker][$text]" }
        val notificationRepository = NotificationRepository(MyLogger(""), context)
        // Channels are created on every call so that "channel_tweet" exists before anything is
        // posted.
        NotificationUtil.createNotificationChannels(context, notificationRepository)
        val activityProvider = context.asMainActivityProvider().activityProvider
        val newIntent = activityProvider.createMainActivityIntent(context)
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val contentIntent = createPendingIntent(newIntent)

        val builder = NotificationCompat.Builder(context, "channel_tweet").apply {
            setContentIntent(contentIntent)
            setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
            ticker?.let { setTicker(it) }
            setContentTitle(context.getString(R.string.app_name))
            setContentText(text)
            // A negative current or max leaves out the progress bar, so (-1, -1) shows text only.
            if (progressCurrent >= 0 && progressMax >= 0) {
                setProgress(progressMax, progressCurrent, false)
            }
            setWhen(mStartTime)
            // Tapping does not dismiss it while publishing goes on; it stays until replaced or
            // cleared.
            setAutoCancel(false)
        }

        doNotify(10, builder.build())
    }

    private val logger = worker.logger
}
