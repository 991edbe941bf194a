/*
 * Builds and posts Android notifications for new Mastodon direct messages and replies. Each public
 * suspend method first loads the sender's avatar on the IO dispatcher, then hands the bitmap to a
 * private builder. The builder creates the notification channels, gets a preconfigured builder
 * from the shared NotificationDelegate, fills in ticker, title and text, and posts it through
 * doNotify. Errors other than cancellation are logged and swallowed.
 */
package com.fennoria.core.usecase

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.IconSize
import com.fennoria.domain.ServiceType
import com.fennoria.domain_fediverse.getDisplayNameOrUserName
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.mst_core.SSUtil
import com.fennoria.shared_core.usecase.NotificationDelegate
import com.fennoria.shared_core.util.AccountIconLoader
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.NotificationUtil
import com.fennoria.shared_core.util.getHumanReadableContent
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MastodonNotificationDelegate(private val logger: MyLogger, private val context: Context) {
    /**
     * Shared helper that supplies the builders, notification repository, preferences and doNotify
     * used by both notification paths.
     */
    private val delegate = NotificationDelegate(logger, context)

    /**
     * Returns the launcher icon when no client can be obtained for the account's instance (a
     * MastodonException counts the same as null) or when the status has no account. Otherwise it
     * returns the rounded avatar as a bitmap. The client check runs first, so an invalid instance
     * logs an error even when the account is null.
     */
    private suspend fun _loadResizedUserMastodonIconImage(account: Account?, accountIdWIN: AccountIdWIN): Bitmap {
        val mastodonClient = try {
            Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
        } catch (e: MastodonException) {
            null
        }
        if (mastodonClient == null) {
            logger.ee("invalid instance")
            return BitmapFactory.decodeResource(context.resources, com.fennoria.core.R.drawable.ic_launcher)
        }

        if (account == null) {
            return BitmapFactory.decodeResource(context.resources, com.fennoria.core.R.drawable.ic_launcher)
        }

        // Converts an icon size of 24 to pixels for this context, and passes that size to the
        // loader along with the screen name built from the account and the instance name.
        val iconSizePx = IconSize(24).toPixel(context)

        val loader = AccountIconLoader(context, logger)
        val d = loader.loadAccountIconDrawableWithRoundedAsync(accountIdWIN, account.toScreenNameWIN(accountIdWIN.instanceName), ServiceType.Mastodon, iconSizePx)
        return d.toBitmap()
    }

    /**
     * Returns true even when icon loading or posting threw. A null status still posts a generic
     * message notification, using the launcher icon and text without a user name.
     */
    suspend fun showMastodonNewMessageNotification(accountIdWIN: AccountIdWIN, originalStatus: Status?): Boolean {
        logger.dd("start, accountIdWIN[${accountIdWIN}], status[${originalStatus?.getHumanReadableContent()}]")

        try {
            val originalIconImage = withContext(Dispatchers.IO) {
                _loadResizedUserMastodonIconImage(originalStatus?.account, accountIdWIN)
            }
            showMastodonNewMessageNotificationIn(originalStatus, originalIconImage)
        } catch (e: Throwable) {
            // Catching Throwable would also swallow coroutine cancellation. Rethrowing it lets the
            // caller's cancellation propagate instead of being logged as an error.
            if (e is CancellationException) throw e
            logger.ee(e)
        }
        return true
    }

    suspend fun showMastodonNewReplyNotification(accountIdWIN: AccountIdWIN, originalStatus: Status?, notifyMentionToSelf: Boolean): Boolean {
        logger.dd("start, accountIdWIN[${accountIdWIN}], id[${originalStatus?.id}]")

        // Without a status there is nothing to describe, so no notification is posted and false is
        // returned.
        originalStatus ?: return false

        //---------------------------------------------
        // 自分から自分へのリプライは通知しない
        //---------------------------------------------
        if (!notifyMentionToSelf) {
            val inReplyTo = originalStatus.id
            val inReplyToUserId = originalStatus.account?.id
            // Compares the status author's id with the signed-in account's id. When they match and
            // self-mentions are not wanted, the method returns false without notifying. inReplyTo
            // is used only in the log line.
            if (inReplyToUserId == accountIdWIN.accountId.value) {
                logger.dd("自分からのリプライは通知しない[$inReplyTo], userId[${inReplyToUserId}]")
                return false
            }
        }

        try {
            val originalIconImage = withContext(Dispatchers.IO) {
                _loadResizedUserMastodonIconImage(originalStatus.account, accountIdWIN)
            }
            showMastodonNewReplyNotificationIn(originalStatus, originalIconImage)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logger.ee(e)
        }
        return true
    }

    @SuppressLint("InlinedApi")
    private fun showMastodonNewMessageNotificationIn(originalStatus: Status?, originalIconImage: Bitmap) {
        // Channels are created on every call, before the builder is obtained.
        NotificationUtil.createNotificationChannels(context, delegate.notificationRepository)

        val notificationBuilder = delegate._createNewMessageNotificationBuilder(originalIconImage)

        // nickname
        val account = originalStatus?.account
        // With a known sender the ticker becomes the ticker string followed by the display name in
        // parentheses, for example "<ticker>(Alice)".
        if (account == null) {
            notificationBuilder.setTicker(context.getString(com.fennoria.core.R.string.notification_new_dm_ticker))
        } else {
            val text = "${context.getString(com.fennoria.core.R.string.notification_new_dm_ticker)}(${account.getDisplayNameOrUserName()})"
            notificationBuilder.setTicker(text)
        }

        // others
        notificationBuilder.setContentTitle(context.getString(com.fennoria.core.R.string.app_name) + " (New Message)")
        val contentText = if (account == null) {
            context.getString(com.fennoria.core.R.string.notification_new_dm_text)
        } else {
            context.getString(com.fennoria.core.R.string.notification_new_dm_text_with_user, account.getDisplayNameOrUserName())
        }
        notificationBuilder.setContentText(contentText)
        notificationBuilder.setWhen(System.currentTimeMillis())
        notificationBuilder.setAutoCancel(true)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posts with the fixed id 2, separate from the id 1 used for replies.
        delegate.doNotify(2, notificationBuilder, notificationManager)
    }

    @SuppressLint("InlinedApi")
    private fun showMastodonNewReplyNotificationIn(originalStatus: Status, originalIconImage: Bitmap) {
        val prefer = delegate.preferenceForNotification

        // 通知チャンネル作成
        NotificationUtil.createNotificationChannels(context, delegate.notificationRepository)

        // 通知作成
        val notificationBuilder = delegate._createNewReplyNotificationBuilder(originalIconImage)
                .first

        // 基本情報
        val tickerType = prefer.getString("ReplyNotificationTickerType", "content")
        val account = originalStatus.account
        // The ticker depends on the ReplyNotificationTickerType preference, which defaults to
        // "content". A null account always gets the plain ticker string. "name" gives
        // "<ticker>(Alice)", "name_content" gives "Alice:<content>", and any other value,
        // including unrecognized ones, gives only the content.
        val ticker = when {
            account == null -> context.getString(com.fennoria.core.R.string.notification_new_reply_ticker)
            tickerType == "name" -> {
                val text = "${context.getString(com.fennoria.core.R.string.notification_new_reply_ticker)}(${account.getDisplayNameOrUserName()})"
                text
            }
            tickerType == "name_content" -> "${account.getDisplayNameOrUserName()}:${originalStatus.getHumanReadableContent()}"
            else -> originalStatus.getHumanReadableContent()
        }
        notificationBuilder.setTicker(ticker)

        // content
        if (tickerType == "name_content" || tickerType == "content") {
            // The expandable full-text style is applied only for "name_content" and "content". The
            // "name" mode keeps the collapsed layout with no body text.
            val style = NotificationCompat.BigTextStyle().bigText(originalStatus.getHumanReadableContent())
            notificationBuilder.setStyle(style)
        }

        // others
        val text: String
        // With a null account, the title is the app name plus " (New Reply)" and the text is a
        // generic string passed through SSUtil. "name" sets the sender's name as title and empty
        // text. "name_content" sets the name as title with the content as text. "content" leaves
        // the title as the delegate's builder set it and uses the content as text.
        when {
            account == null -> {
                notificationBuilder.setContentTitle(context.getString(com.fennoria.core.R.string.app_name) + " (New Reply)")
                text = SSUtil.replaceTootsBoostFavorites(context, com.fennoria.core.R.string.notification_new_reply_text)
            }
            tickerType == "name" -> {
                notificationBuilder.setContentTitle(account.getDisplayNameOrUserName())
                text = ""
            }
            else -> {
                if (tickerType == "name_content") {
                    notificationBuilder.setContentTitle(account.getDisplayNameOrUserName())
                }
                text = originalStatus.getHumanReadableContent()
            }
        }
        notificationBuilder.setContentText(text)
        notificationBuilder.setWhen(System.currentTimeMillis())
        notificationBuilder.setAutoCancel(true)

        // 通知
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posts with the fixed id 1, separate from the id 2 used for direct messages.
        delegate.doNotify(1, notificationBuilder, notificationManager)
    }
}
