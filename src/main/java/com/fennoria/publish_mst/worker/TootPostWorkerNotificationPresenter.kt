/*
 * Builds and posts the one status notification that a posting worker shows on the "channel_toot"
 * channel, and cancels it again. Progress updates and errors are both posted under id 10, so each
 * new notification replaces the one before it. clearNotification removes whichever of the two is
 * showing. A progress notification opens the main screen when tapped. An error notification opens
 * the compose screen with a draft key and the error text. The worker sets mStartTime, which
 * becomes each notification's timestamp. All NotificationManager calls switch to the main
 * dispatcher.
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

class TootPostWorkerNotificationPresenter(
    private val worker: TootPostWorker
) {
    private val logger = worker.logger

    val context get() = worker.context

    /**
     * Used as the notification's "when" time; if nothing assigns it, the notification shows a
     * timestamp of 0.
     */
    internal var mStartTime: Long = 0

    private fun createPendingIntent(intent: Intent): PendingIntent {
        // Both notification kinds use the same request code. With FLAG_UPDATE_CURRENT, a pending
        // intent that matches an existing one has its extras replaced by the newest intent's
        // extras.
        return PendingIntent.getActivity(context, TootPostWorker.PI_REQUEST_CODE_TWEET, intent,
            TkUtil.getPendingIntentImmutableFlagIfOverM() or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private suspend fun doNotify(notificationId: Int, build: Notification) {
        // Suspends the caller until the notification has been posted on the main dispatcher.
        withContext(Dispatchers.Main) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, build)
        }
    }

    suspend fun clearNotification() {
        withContext(Dispatchers.Main) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(10)
        }
    }

    suspend fun publishProgress(src: String, cnt: Int, totalCnt: Int) {
        // 進捗更新 (totalCnt が 100 ならパーセント表示)
        if (totalCnt == 100) {
            showNotification(null, "$src [${cnt}%]", cnt, totalCnt)
        } else {
            showNotification(null, "$src [$cnt/${totalCnt}]", cnt, totalCnt)
        }
    }

    suspend fun showErrorNotification(accountDbId: Long, e: CharSequence?) {
        // A null error becomes empty text instead of failing.
        var errorMessage: CharSequence = e ?: ""
        logger.dd({ errorMessage.toString() })

        val launchTootCompose = context.asMainActivityProvider().activityProvider.createTootComposeActivityIntent(context, AccountIdWIN.DEFAULT)
        launchTootCompose.putExtra("RESTORE_DRAFT_KEY", accountDbId)
        // The full message is put into the intent before it is cut to 100 characters, so the
        // compose screen receives it untruncated.
        launchTootCompose.putExtra("ERROR_MESSAGE", errorMessage)
        // The intent is started from outside any activity, so it carries FLAG_ACTIVITY_NEW_TASK.
        launchTootCompose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = createPendingIntent(launchTootCompose)

        val builder = NotificationCompat.Builder(context, "channel_toot")
        builder.setContentIntent(pendingIntent)

        builder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
        // A 250-character message shows only its first 100 characters in the ticker and the body.
        if (errorMessage.length > 100) {
            errorMessage = errorMessage.subSequence(0, 100).toString()
        }
        builder.setTicker(errorMessage)
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(errorMessage)
        builder.setWhen(mStartTime)
        // Tapping dismisses the error, while progress notifications stay (setAutoCancel(false)).
        builder.setAutoCancel(true)

        val n = builder.build()
        doNotify(10, n)
    }

    suspend fun showNotification(
            tickerText: String?,
            message: String,
            currentPos: Int,
            maxPos: Int
    ) {
        logger.dd({ "[$tickerText][$message]" })

        val notificationRepository = NotificationRepository(MyLogger(""), context)
        // Notification channels are registered on every call, before the builder names
        // "channel_toot".
        NotificationUtil.createNotificationChannels(context, notificationRepository)
        val launchApp = context.asMainActivityProvider().activityProvider.createMainActivityIntent(context)
        launchApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = createPendingIntent(launchApp)

        val builder = NotificationCompat.Builder(context, "channel_toot")
        builder.setContentIntent(pendingIntent)

        builder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))

        if (tickerText != null) {
            builder.setTicker(tickerText)
        }
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(message)

        // Passing a negative value, for example (-1, -1), leaves out the progress bar and shows
        // only the text.
        if (currentPos >= 0 && maxPos >= 0) {
            builder.setProgress(maxPos, currentPos, false)
        }

        builder.setWhen(mStartTime)
        builder.setAutoCancel(false)

        val n = builder.build()
        doNotify(10, n)
    }
}
