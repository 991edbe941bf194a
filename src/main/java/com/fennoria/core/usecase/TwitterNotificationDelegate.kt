/*
 * Builds and posts Android notifications for new Twitter direct messages and new replies. Each
 * public suspend entry point asks the shared NotificationDelegate whether the item was already
 * notified. It then loads a rounded sender icon on the IO dispatcher and hands off to a private
 * builder that fills in the text and actions and posts through doNotify. A failed icon load ends
 * the call without showing anything. A failed display is only logged. Both cases still return
 * true. The DM path passes id 2 to doNotify, and the reply path passes id 1.
 */
package com.fennoria.core.usecase

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap

import com.fennoria.auth_api.di.asAuthInstanceProvider
import com.fennoria.core.AppCache
import com.fennoria.core.R
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.IconSize
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.shared_core.asMainActivityProvider
import com.fennoria.shared_core.usecase.NotificationDelegate
import com.fennoria.shared_core.util.AccountIconLoader
import com.fennoria.shared_core.util.NotificationUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import twitter4j.DirectMessage
import twitter4j.Status
import twitter4j.User

class TwitterNotificationDelegate(
    private val logger: MyLogger,
    private val context: Context
) {

    /**
     * Shared helper that supplies the duplicate check, the notification repository, the
     * notification preferences, the builder factories and doNotify to both notification paths.
     */
    private val delegate = NotificationDelegate(logger, context)

    /**
     * Falls back to the launcher icon when no Twitter instance is available or no user is given.
     * Otherwise it loads the user's rounded icon by screen name under the default account, sized
     * to IconSize 24 converted to pixels, and turns the drawable into a bitmap. A null screen name
     * is passed as an empty string.
     */
    internal suspend fun _loadResizedUserTwitterIconImage(user: User?): Bitmap {
        val twitter = Twitter4JUtil.getTwitterInstance()
        if (twitter == null) {
            logger.ee("invalid twitter instance")
            return BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher)
        }

        if (user == null) {
            return BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher)
        }

        val iconPixel = IconSize(24).toPixel(context)
        val iconLoader = AccountIconLoader(context, logger)
        return iconLoader.loadAccountIconDrawableWithRoundedAsync(
            AccountId.DEFAULT.withTwitterInstance,
            ScreenName(user.screenName ?: "").withTwitterInstance,
            ServiceType.Twitter,
            iconPixel
        ).toBitmap()
    }

    private fun makeReplyIntent(status: Status, user: User?, accountId: AccountId): Intent {
        val i = context.asMainActivityProvider().activityProvider.createTweetComposeActivityIntent(context, accountId)
        i.putExtra("IN_REPLY_TO_STATUS_ID", status.id)
        if (user != null) {
            i.putExtra("BODY", "@" + user.screenName + " ")
            if (status.user == null) {
                DBCache.sUserCacheByUserId.put(user.id, user)
                i.putExtra("IN_REPLY_TO_USER_ID", user.id)
            }
        }
        return i
    }

    /**
     * Returns false only when this message id was already notified for the main account. Every
     * other outcome returns true, including a failed icon load or a failed display.
     */
    suspend fun showTwitterNewDMNotification(
        message: DirectMessage,
        rawDataRepository: RawDataRepository
    ): Boolean {
        logger.dd("start, sender[" + message.senderId + "], recipient[" + message.recipientId + "]")

        val accountId = context.asAuthInstanceProvider().accountProvider.mainAccountId

        if (delegate.isAlreadyNotificationSent(
                "showTwitterNewDMNotification: ",
                "LastMessageNotificationId_",
                message.id,
                accountId
            )
        ) {
            logger.dd("\u3000-> \u901a\u77e5\u6e08\u307f[" + message.id + "]")
            return false  // 既に通知済み
        }

        // アイコンをロード
        val loadedIcon = try {
            // The sender lookup and the icon load run on Dispatchers.IO, so neither runs on the
            // caller's dispatcher.
            withContext(Dispatchers.IO) {
                val user = rawDataRepository.loadUser(message.senderId)
                _loadResizedUserTwitterIconImage(user)
            }
        } catch (ex: Throwable) {
            logger.ee(ex)
            // The message is reported as handled here even though no notification was shown.
            return true
        }

        // 表示
        try {
            showTwitterNewDMNotificationIn(message, loadedIcon, rawDataRepository)
        } catch (ex: Throwable) {
            logger.ee(ex)
        }
        return true
    }

    /**
     * A null status returns false. Passing force skips both the already-sent check and the
     * own-tweet check, so the same reply can be shown again.
     */
    suspend fun showTwitterNewReplyNotification(
        accountId: AccountId,
        status: Status?,
        force: Boolean
    ): Boolean {
        logger.dd("start, accountId[" + accountId + "], id[" + status?.id + "]")

        if (status == null) {
            return false
        }

        if (!force) {
            // 通知済みチェック
            val statusId = status.id
            if (delegate.isAlreadyNotificationSent(
                    "showTwitterNewReplyNotification: ",
                    "LastReplyNotificationId_",
                    statusId,
                    accountId
                )
            ) {
                logger.dd("already sent[$statusId]")
                return false
            }

            // 自分のツイートならスキップ
            val statusUserId = status.user?.id
            // A status whose author equals the account id is skipped. For example, account 123 and
            // author 123 return false. A status with no author is not skipped.
            if (statusUserId != null && statusUserId == accountId.valueAsLong) {
                logger.dd("tweet comes from me[$statusId], userId[$statusUserId]")
                return false
            }
        }

        // アイコンをロード
        val loadedIcon = try {
            withContext(Dispatchers.IO) {
                _loadResizedUserTwitterIconImage(status.user)
            }
        } catch (ex: Throwable) {
            logger.ee(ex)
            // As in the DM path, an icon failure returns true without showing a notification.
            return true
        }

        // 表示
        try {
            showTwitterNewReplyNotificationIn(status, loadedIcon)
        } catch (ex: Throwable) {
            logger.ee(ex)
        }
        return true
    }

    /**
     * Notification channels are created before the builder is made.
     */
    @SuppressLint("InlinedApi")
    private fun showTwitterNewDMNotificationIn(
        message: DirectMessage,
        icon: Bitmap,
        rawDataRepository: RawDataRepository
    ) {
        NotificationUtil.createNotificationChannels(context, delegate.notificationRepository)

        // Notification の作成
        val builder = delegate._createNewMessageNotificationBuilder(icon)

        // The sender is loaded again from the repository. If it comes back null, the ticker and
        // text fall back to the generic strings without a name.
        val user: User? = rawDataRepository.loadUser(message.senderId)

        builder.setTicker(
            if (user != null) {
                context.getString(R.string.notification_new_dm_ticker) + "(" + user.name + ")"
            } else {
                context.getString(R.string.notification_new_dm_ticker)
            }
        )
        builder.setContentTitle(context.getString(R.string.app_name) + " (New Message)")
        builder.setContentText(
            if (user == null) {
                context.getString(R.string.notification_new_dm_text)
            } else {
                context.getString(R.string.notification_new_dm_text_with_user, user.screenName)
            }
        )

        // 通知のセットアップ
        builder.setWhen(System.currentTimeMillis())
        builder.setAutoCancel(true)

        // NotificationManagerに知らせます。
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posts with id 2, the DM id, as opposed to id 1 used for replies.
        delegate.doNotify(2, builder, notificationManager)
    }

    @SuppressLint("InlinedApi")
    private fun showTwitterNewReplyNotificationIn(status: Status?, icon: Bitmap) {
        val sp = delegate.preferenceForNotification

        NotificationUtil.createNotificationChannels(context, delegate.notificationRepository)

        // Notification builderの作成
        val pair = delegate._createNewReplyNotificationBuilder(icon)
        val builder = pair.first
        val intent = pair.second
        var user: User? = null

        // ticker の作成
        val tickerType = sp.getString("ReplyNotificationTickerType", "content")
        val ticker: String
        if (status != null) {
            user = status.user
        }
        // user is non-null only when status was non-null, so status!! holds in these branches. For
        // example, "name_content" with name "Bob" and text "hi" gives "Bob:hi". Any unrecognised
        // type falls through to the plain tweet text.
        ticker = if (user != null) {
            when (tickerType) {
                "name" -> context.getString(R.string.notification_new_reply_ticker) + "(" + user.name + ")"
                "name_content" -> user.name + ":" + status!!.text
                else -> status!!.text
            }
        } else {
            context.getString(R.string.notification_new_reply_ticker)
        }

        builder.setTicker(ticker)
        // The big-text style is applied for "content" and "name_content" even when the author is
        // unknown, as long as a status exists.
        if (tickerType == "name_content" || tickerType == "content") {
            if (status != null) {
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(status.text))
            }
        }

        // title & text
        val text: String
        // With no user, the generic title and text are used. "name" shows the name as title and
        // empty text. "content" sets only the text and leaves the title as the builder set it.
        if (user == null) {
            builder.setContentTitle(context.getString(R.string.app_name) + " (New Reply)")
            text = context.getString(R.string.notification_new_reply_text)
        } else if (tickerType == "name") {
            text = ""
            builder.setContentTitle(user.name)
        } else {
            text = status!!.text
            if (tickerType == "name_content") {
                builder.setContentTitle(user.name)
            }
        }
        builder.setContentText(text)

        // The action buttons are added only when the author is known and the
        // ShowNotificationButton preference, default true, is on. The View action reuses the
        // intent returned with the builder.
        if (user != null && sp.getBoolean("ShowNotificationButton", true)) {

            // 「View」ボタンを付加
            builder.addAction(
                R.drawable.ic_action_view_as_list,
                context.getString(R.string.menu_show_tweet),
                intent
            )

            // 「Reply」ボタンを付加
            // replyTo用にリツイートを展開する
            val replyToStatus = status!!.getRetweetedStatusOrStatus()

            // キャッシュに登録
            AppCache.saveTweetStatuses(replyToStatus)
            // The reply targets the retweeted status when the status is a retweet, so the reply
            // goes to the original tweet. That status is saved to AppCache first.
            val i = makeReplyIntent(replyToStatus, user, AccountId.DEFAULT)
            i.putExtra("FROM_NOTIFICATION", true)

            // Request code 0 with FLAG_UPDATE_CURRENT means that a matching pending intent from an
            // earlier reply notification gets its extras replaced rather than a new one being
            // created.
            val replyIntent = PendingIntent.getActivity(
                context,
                0, i,
                TkUtil.pendingIntentImmutableFlagIfOverM or PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.addAction(
                R.drawable.ic_action_reply,
                context.getString(R.string.reply_button),
                replyIntent
            )
            // Maximum priority is set only on notifications that carry the action buttons.
            builder.setPriority(NotificationCompat.PRIORITY_MAX)
        }

        // 通知のセットアップ
        builder.setWhen(System.currentTimeMillis())
        builder.setAutoCancel(true)

        // NotificationManagerに知らせます。
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posts with id 1, the reply id.
        delegate.doNotify(1, builder, notificationManager)
    }
}
