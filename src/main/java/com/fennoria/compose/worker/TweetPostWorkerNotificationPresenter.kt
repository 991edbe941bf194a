/*
 * Shows a single Android notification with id 10 while a tweet is posted, taking the context and
 * logger from a TweetPostWorker. Progress calls replace that notification with an ongoing message
 * and bar. An error replaces it with a tappable one that opens the compose screen with the draft's
 * restore key. clearNotification removes it. Every post goes through doNotify on the main
 * dispatcher. mStartTime, set by the caller, is used as the timestamp on both kinds.
 */
package com.fennoria.compose.worker

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.fennoria.compose.R
import com.fennoria.domain.AccountId
import com.fennoria.domain.NotificationIconType
import com.fennoria.shared_core.asMainActivityProvider
import com.fennoria.shared_core.repository.NotificationRepository
import com.fennoria.shared_core.util.NotificationUtil

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TweetPostWorkerNotificationPresenter(private val worker: TweetPostWorker) {
    private val logger = worker.logger
    val context: Context get() = worker.context

    /**
     * Time shown by setWhen on every notification; it stays 0 unless the caller sets it before
     * showing one.
     */
    internal var mStartTime: Long = 0

    private suspend fun doNotify(id: Int, notification: Notification) {
        withContext(Dispatchers.Main) {
            // Posting is switched to Dispatchers.Main, so these suspend functions can be called
            // from a background coroutine.
            val notificationManager = this@TweetPostWorkerNotificationPresenter.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(id, notification)
        }
    }

    suspend fun clearNotification() {
        withContext(Dispatchers.Main) {
            val notificationManager = this@TweetPostWorkerNotificationPresenter.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Uses id 10, the same id every notification here is posted under, so this removes a
            // progress or error notice alike.
            notificationManager.cancel(10)
        }
    }

    suspend fun publishProgress(shared: String?, progress: Int, max: Int) {
        // A max of 100 is shown as a percent, any other as a count; for example, 3 and 5 give
        // "[3/5]".
        if (max == 100) {
            showNotification(null, "$shared [$progress%]", progress, max)
        } else {
            showNotification(null, "$shared [$progress/$max]", progress, max)
        }
    }

    suspend fun showErrorNotification(restoreTime: Long, errMsg: CharSequence?, fromTootDraft: Boolean) {
        var errMsg = errMsg
        if (errMsg == null) {
            errMsg = ""
        }
        logger.dd("[$errMsg]")
        // The compose intent carries the draft key and message, so tapping it can restore the
        // failed draft.
        val intent = context.asMainActivityProvider().activityProvider.createTweetComposeActivityIntent(context, AccountId.DEFAULT)
        intent.putExtra("RESTORE_DRAFT_KEY", restoreTime)
        intent.putExtra("ERROR_MESSAGE", errMsg)
        intent.putExtra("CONVERT_TO_QUOTE_TWEET_FLAG", fromTootDraft)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val errorPendingIntent = createPendingIntent(intent)

        val builder = NotificationCompat.Builder(context, "channel_tweet")
        builder.setContentIntent(errorPendingIntent)
        builder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
        // Message text is cut to its first 100 characters.
        if (errMsg.length > 100) {
            errMsg = errMsg.subSequence(0, 100).toString()
        }
        builder.setSubText(errMsg)
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(errMsg)
        builder.setWhen(mStartTime)
        // Auto-cancel lets a tap dismiss the error, unlike the progress notice.
        builder.setAutoCancel(true)
        val notification = builder.build()

        doNotify(10, notification)
    }

    suspend fun showNotification(shortMessage: String?, message: String?, progressCount: Int, maxCount: Int) {
        logger.dd("[$shortMessage][$message]")
        val notificationRepository = NotificationRepository(MyLogger(""), context)
        // Channels are created on each call, so "channel_tweet" exists before the builder below
        // uses it.
        NotificationUtil.createNotificationChannels(context, notificationRepository)

        val notificationIntent = context.asMainActivityProvider().activityProvider.createMainActivityIntent(context)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val pendingIntent = createPendingIntent(notificationIntent)

        val builder = NotificationCompat.Builder(context, "channel_tweet")
        builder.setContentIntent(pendingIntent)
        builder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
        if (shortMessage != null) {
            builder.setSubText(shortMessage)
        }
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(message)
        // Passing a negative count or max shows the message without a progress bar.
        if (progressCount >= 0 && maxCount >= 0) {
            builder.setProgress(maxCount, progressCount, false)
        }
        builder.setWhen(mStartTime)
        builder.setAutoCancel(false)
        val notification = builder.build()
        doNotify(10, notification)
    }

    private fun createPendingIntent(intent: Intent): PendingIntent {
        // With request code 0 and FLAG_UPDATE_CURRENT, a later intent for the same activity reuses
        // the existing PendingIntent and overwrites its extras.
        return PendingIntent.getActivity(context, 0, intent,
                0 or PendingIntent.FLAG_UPDATE_CURRENT or TkUtil.pendingIntentImmutableFlagIfOverM
        )
    }

}
