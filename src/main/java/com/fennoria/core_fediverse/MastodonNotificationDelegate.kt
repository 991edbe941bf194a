/*
 * Builds and posts Android notifications for Mastodon direct messages and replies. Each public
 * suspend entry point loads the sender's rounded icon, or the launcher icon when there is no
 * account, on the IO dispatcher. It then fills a builder from the shared NotificationDelegate with
 * ticker, title, text and timestamp and posts it with a fixed id. The reply path first rejects a
 * null status and, unless debug is set, replies written by the notified account itself. Errors
 * other than coroutine cancellation are logged, not rethrown.
 */
package com.fennoria.core_fediverse

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import com.fennoria.shared_core.util.getHumanReadableContent
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.IconSize
import com.fennoria.domain.ServiceType
import com.fennoria.domain_fediverse.getDisplayNameOrUserName
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.shared_core.R
import com.fennoria.shared_core.usecase.NotificationDelegate
import com.fennoria.shared_core.util.AccountIconLoader
import com.fennoria.shared_core.util.NotificationUtil
import com.fennoria.shared_core.util.SSUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

class MastodonNotificationDelegate(private val logger: MyLogger, private val context: Context) {

    /**
     * One delegate per instance supplies the builder factories, notification repository,
     * notification preference and the posting call used by both paths.
     */
    private val delegate = NotificationDelegate(logger, context)

    private suspend fun _loadResizedUserMastodonIconImage(
        account: Account?,
        accountIdWIN: AccountIdWIN
    ): Bitmap {
        // A null account skips icon loading entirely and decodes the launcher icon from resources.
        return if (account == null) {
            BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher)
        } else {
            // 24 is converted to pixels for the current display density, so the loaded icon
            // matches the on-screen size.
            val iconSize = IconSize(24).toPixel(context)
            // The screen name joins the account with the instance name from accountIdWIN, and the
            // drawable is turned into a Bitmap because the builder factories take a Bitmap.
            AccountIconLoader(context, logger).loadAccountIconDrawableWithRoundedAsync(
                accountIdWIN,
                account.toScreenNameWIN(accountIdWIN.instanceName),
                ServiceType.Mastodon,
                iconSize
            ).toBitmap()
        }
    }

    @SuppressLint("InlinedApi")
    private fun showMastodonNewMessageNotificationIn(status: Status?, bitmap: Bitmap) {
        // Notification Channel 生成
        NotificationUtil.createNotificationChannels(context, delegate.notificationRepository)

        // 生成
        val builder = delegate._createNewMessageNotificationBuilder(bitmap)

        // Ticker
        val user = status?.account
        // The sender's name is appended only when the status carries an account; a null status or
        // account falls back to the plain ticker string.
        if (user != null) {
            builder.setTicker(context.getString(com.fennoria.public_resource.R.string.notification_new_dm_ticker) + "(" + user.getDisplayNameOrUserName() + ")")
        } else {
            builder.setTicker(context.getString(com.fennoria.public_resource.R.string.notification_new_dm_ticker))
        }

        // Title, Text
        builder.setContentTitle(context.getString(R.string.app_name) + " (New Message)")
        if (user == null) {
            builder.setContentText(context.getString(com.fennoria.public_resource.R.string.notification_new_dm_text))
        } else {
            builder.setContentText(context.getString(com.fennoria.public_resource.R.string.notification_new_dm_text_with_user, user.getDisplayNameOrUserName()))
        }

        // The timestamp is the posting time, not the status's creation time.
        builder.setWhen(System.currentTimeMillis())

        // Autocancel
        builder.setAutoCancel(true)

        // 通知実行
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 2 keeps message notifications separate from replies, which use id 1.
        delegate.doNotify(2, builder, nm)
    }

    @SuppressLint("InlinedApi")
    private fun showMastodonNewReplyNotificationIn(status: Status, bitmap: Bitmap) {
        // Only ReplyNotificationTickerType is read from this preference; it drives the ticker,
        // expanded style and content lines below.
        val preference = delegate.preferenceForNotification

        // Notification Channel 生成
        NotificationUtil.createNotificationChannels(context, delegate.notificationRepository)

        // 生成
        val (builder, _) = delegate._createNewReplyNotificationBuilder(bitmap)

        // Ticker設定
        val tickerType = preference.getString("ReplyNotificationTickerType", "content")
        val user = status.account
        if (user != null) {
            // "name" and "name_content" are matched exactly; the default "content" and any
            // unrecognised value fall to the content-only branch.
            if (tickerType == "name") {
                // 名前
                builder.setTicker(context.getString(com.fennoria.public_resource.R.string.notification_new_reply_ticker) + "(" + user.getDisplayNameOrUserName() + ")")
            } else if (tickerType == "name_content") {
                // 名前+本文
                builder.setTicker(user.getDisplayNameOrUserName() + ":" + status.getHumanReadableContent())
            } else {
                // 本文のみ
                builder.setTicker(status.getHumanReadableContent())
            }
        } else {
            builder.setTicker(context.getString(com.fennoria.public_resource.R.string.notification_new_reply_ticker))
        }
        // 本文を含む場合は BigTextStyle で本文を展開表示する
        if (tickerType == "name_content" || tickerType == "content") {
            // The expanded body is added even when the account is null, but never for "name",
            // whose collapsed text is empty.
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(status.getHumanReadableContent()))
        }

        // 通知領域表示
        if (user == null) {
            // タイトル
            builder.setContentTitle(context.getString(R.string.app_name) + " (New Reply)")
            // テキスト
            builder.setContentText(SSUtil.replaceToMastodonStyle(context, com.fennoria.public_resource.R.string.notification_new_reply_text))
        } else {
            // In the content-only branch the title is not set here, so it stays whatever the
            // builder factory gave it.
            if (tickerType == "name") {
                // 名前なら、タイトル行をユーザー名、テキスト行を空に
                builder.setContentTitle(user.getDisplayNameOrUserName())
                builder.setContentText("")
            } else if (tickerType == "name_content") {
                // 名前+本文なら、タイトル行をユーザー名、テキスト行を本文に
                builder.setContentTitle(user.getDisplayNameOrUserName())
                builder.setContentText(status.getHumanReadableContent())
            } else {
                // 本文のみなら、テキスト行を本文のみに
                builder.setContentText(status.getHumanReadableContent())
            }
        }

        builder.setWhen(System.currentTimeMillis())

        // Autocancel
        builder.setAutoCancel(true)

        // 通知実行
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 1 is reserved for replies here; messages use 2.
        delegate.doNotify(1, builder, nm)
    }

    suspend fun showMastodonNewMessageNotification(
        accountIdWIN: AccountIdWIN,
        status: Status?
    ): Boolean {
        // The lambda defers building the content string until the logger evaluates it.
        logger.dd { "start, accountIdWIN[$accountIdWIN], status[${status?.getHumanReadableContent()}]" }
        try {
            // Icon loading can block, so it runs on IO; building and posting resume on the
            // caller's dispatcher.
            val bitmap = withContext(Dispatchers.IO) {
                _loadResizedUserMastodonIconImage(status?.account, accountIdWIN)
            }
            showMastodonNewMessageNotificationIn(status, bitmap)
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine still stops; any other error is only
            // logged.
            if (e is CancellationException) throw e
            logger.ee(e)
        }
        // True is returned even when loading or posting failed above.
        return true
    }

    suspend fun showMastodonNewReplyNotification(
        accountIdWIN: AccountIdWIN,
        status: Status?,
        debug: Boolean
    ): Boolean {
        logger.dd { "start, accountIdWIN[$accountIdWIN], id[${status?.id}]" }

        // Without a status nothing is posted and false is returned.
        if (status == null) {
            return false
        }

        // In debug mode the self-reply check is skipped, so replies from the notified account also
        // notify.
        if (!debug) {
            //----------------------------------------------------------------------
            // 自分からのリプライなら通知しない
            //----------------------------------------------------------------------
            val statusId = status.id
            val userId = status.account?.id
            // The author's id is compared with the notified account's raw id, and a match returns
            // false without posting.
            if (userId == accountIdWIN.accountId.rawValue) {
                // 自分からのリプライは通知しない
                logger.dd { "自分からのリプライは通知しない[$statusId], userId[$userId]" }
                return false
            }
        }

        try {
            val bitmap = withContext(Dispatchers.IO) {
                _loadResizedUserMastodonIconImage(status.account, accountIdWIN)
            }
            showMastodonNewReplyNotificationIn(status, bitmap)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logger.ee(e)
        }
        // As with messages, true is returned even after a logged failure.
        return true
    }
}
