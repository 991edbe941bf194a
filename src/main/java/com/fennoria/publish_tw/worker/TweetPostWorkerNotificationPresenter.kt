/*
 * Turns the tweet-post worker's progress and failures into notifications. All of them are posted
 * under ID 10 on channel "channel_tweet", so each new one replaces the last, and clearNotification
 * removes whichever is showing. Progress notices open the main activity and stay until replaced or
 * cleared. Error notices open the compose screen with extras for restoring the draft, and they go
 * away when tapped. Both kinds use mStartTime as their time.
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

@Suppress("MemberVisibilityCanBePrivate", "RedundantVisibilityModifier")
class TweetPostWorkerNotificationPresenter(private val worker: TweetPostWorker) {
    /**
     * Used as the when time of every notification built here, so all of them show the same start
     * time; left at 0 it is the epoch.
     */
    internal var mStartTime: Long = 0 // 開始時刻

    private val logger: MyLogger = worker.logger

    val context: Context
        get() = worker.context

    private fun createPendingIntent(intent: Intent): PendingIntent {
        // Every PendingIntent here uses the same request code, so with FLAG_UPDATE_CURRENT a later
        // one for an equal intent replaces the extras of the earlier one. The immutable flag comes
        // from TkUtil.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or TkUtil.pendingIntentImmutableFlagIfOverM
        return PendingIntent.getActivity(context, TweetPostWorker.PI_REQUEST_CODE_TWEET, intent, flags)
    }

    private suspend fun doNotify(notificationId: Int, notification: Notification) {
        // Switches to the main dispatcher before posting, so it can be called from any coroutine
        // context.
        withContext(Dispatchers.Main) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, notification)
        }
    }

    suspend fun clearNotification() {
        withContext(Dispatchers.Main) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // 10 is the ID every doNotify call here uses, so this cancels either a progress or an
            // error notice.
            notificationManager.cancel(10)
        }
    }

    suspend fun publishProgress(message: String, percentage: Int, total: Int) {
        // A total of 100 is shown as a percent, such as "[45%]". Any other total is shown as a
        // count, such as "[2/4]". No ticker is passed.
        if (total == 100) {
            showNotification(null, "$message [${percentage}%]", percentage, total)
        } else {
            showNotification(null, "$message [$percentage/$total]", percentage, total)
        }
    }

    /**
     * エラーを通知バーに表示する
     *
     * @param restoreDraftKey 下書きキー（ツイートに失敗した場合に復元用として渡す）
     * @param message エラーメッセージ（通知バーの本文とtickerメッセージに使う）
     * @param convertToQuoteTweetFlag クォートツイートへの変換フラグ
     */
    suspend fun showErrorNotification(
        restoreDraftKey: Long,
        message: CharSequence?,
        convertToQuoteTweetFlag: Boolean
    ) {
        // A null message becomes empty, so the extra and the text are still set.
        val messageSafe = message ?: ""
        logger.dd("[$messageSafe]")

        // The compose intent is built for AccountId.DEFAULT. The draft key, error text and quote
        // flag travel as extras under these string keys.
        val intent = context.asMainActivityProvider().activityProvider.createTweetComposeActivityIntent(context, AccountId.DEFAULT)
        intent.putExtra("RESTORE_DRAFT_KEY", restoreDraftKey)
        intent.putExtra("ERROR_MESSAGE", messageSafe)
        intent.putExtra("CONVERT_TO_QUOTE_TWEET_FLAG", convertToQuoteTweetFlag)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = createPendingIntent(intent)

        val builder = NotificationCompat.Builder(context, "channel_tweet")
        builder.setContentIntent(pendingIntent)
        builder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
        // The ticker and text keep at most the first 100 chars, while the ERROR_MESSAGE extra
        // keeps the full text.
        val shortMessage = messageSafe.let { if (it.length > 100) it.subSequence(0, 100).toString() else it }
        builder.setTicker(shortMessage)
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(shortMessage)
        builder.setWhen(mStartTime)
        // Unlike progress notices, tapping an error notice dismisses it.
        builder.setAutoCancel(true)
        val notification = builder.build()
        doNotify(10, notification)
    }

    suspend fun showNotification(tickerText: String?, contentText: String, percentage: Int, total: Int) {
        logger.dd("[$tickerText][$contentText]")

        // Channels are created again on every progress update so that "channel_tweet" exists
        // before posting, and a new NotificationRepository is built for each call.
        val notificationRepository = NotificationRepository(MyLogger(""), context)
        NotificationUtil.createNotificationChannels(context, notificationRepository)

        val intent = context.asMainActivityProvider().activityProvider.createMainActivityIntent(context)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = createPendingIntent(intent)

        val builder = NotificationCompat.Builder(context, "channel_tweet")
        builder.setContentIntent(pendingIntent)
        builder.setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))
        tickerText?.let {
            builder.setTicker(it)
        }
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(contentText)
        builder.apply {
            // A negative percentage or total leaves out the bar and shows text only; otherwise a
            // determinate bar of percentage out of total is shown.
            if (percentage >= 0 && total >= 0) {
                setProgress(total, percentage, false)
            }
        }
        builder.setWhen(mStartTime)
        // The notice is not auto-cancelled, so it stays until the next notice replaces it or
        // clearNotification removes it.
        builder.setAutoCancel(false)
        val notification = builder.build()
        doNotify(10, notification)
    }

}
