/*
 * Posts an Android notification for a new Misskey reply note. The public suspend method drops null
 * notes and, unless allowSelf is set, the account's own replies. It then loads the sender's
 * rounded icon on the IO dispatcher, and builds and posts the notification back on the caller's
 * context. The "ReplyNotificationTickerType" preference decides ticker, title and body: "name",
 * "name_content", or anything else treated like "content". Channel setup, the base builder and
 * posting all go through one shared NotificationDelegate.
 */
package com.fennoria.core.usecase

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap

import com.fennoria.core.R
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.IconSize
import com.fennoria.domain.ServiceType
import com.fennoria.domain_fediverse.getDisplayName
import com.fennoria.domain_fediverse.getHumanReadableContent
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.mst_core.SSUtil
import com.fennoria.shared_core.usecase.NotificationDelegate
import com.fennoria.shared_core.util.AccountIconLoader
import com.fennoria.shared_core.util.Misskey4jUtil
import com.fennoria.shared_core.util.NotificationUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import jp.quasatro.util.MyLogger

import misskey4j.MisskeyException
import misskey4j.entity.Note
import misskey4j.entity.User

class MisskeyNotificationDelegate(
    private val logger: MyLogger,
    private val context: Context
) {
    /**
     * Supplies preferences, the notification repository, the base reply builder and doNotify;
     * every notification step below depends on it.
     */
    private val delegate = NotificationDelegate(logger, context)

    suspend fun showMisskeyNewReplyNotification(
        accountIdWIN: AccountIdWIN,
        new: Note?,
        allowSelf: Boolean
    ): Boolean {
        logger.dd("start, accountIdWIN[${accountIdWIN}], id[${new?.id}]")

        // A null note returns false and nothing is shown.
        if (new == null) {
            return false
        }

        if (!allowSelf) {
            val noteId = new.id
            val userId = new.user?.id
            // Compares the note author's id with this account's id; a match is treated as a
            // self-reply and returns false.
            if (userId == accountIdWIN.accountId.value) {
                // 自分からのリプライは通知しない
                logger.dd("自分からのリプライは通知しない[$noteId], userId[$userId]")
                return false
            }
        }

        // Any failure while loading the icon or building the notification is only logged. The
        // method still returns true, so true means the note passed the filters, not that a
        // notification was actually posted.
        try {
            // Loading the icon can hit the network or disk, so it runs on the IO dispatcher before
            // the builder is touched.
            val loadedIcon = withContext(Dispatchers.IO) {
                _loadResizedUserMisskeyIconImage(new.user, accountIdWIN)
            }

            // notify
            showMisskeyNewReplyNotificationIn(new, loadedIcon)
        } catch (e: Throwable) {
            logger.ee(e)
        }

        return true
    }

    @SuppressLint("InlinedApi")
    private fun showMisskeyNewReplyNotificationIn(
        note: Note,
        loadedIcon: Bitmap
    ) {
        val prefs = delegate.preferenceForNotification
        NotificationUtil.createNotificationChannels(
            context,
            delegate.notificationRepository
        )

        // Only the builder half of the returned pair is used here.
        val baseBuilder = delegate._createNewReplyNotificationBuilder(loadedIcon)
        val builder = baseBuilder.first

        // A missing preference falls back to "content".
        val notificationDetailType = prefs.getString("ReplyNotificationTickerType", "content")
        val user = note.user

        // チッカー
        val ticker = if (user != null) {
            // For example, with "name" the ticker is the reply-ticker string followed by
            // "(DisplayName)". Unknown values take the else branch and show only the note content.
            when (notificationDetailType) {
                "name" ->
                    // ユーザー名のみ表示
                    context.getString(R.string.notification_new_reply_ticker) + "(" + getDisplayName(user) + ")"
                "name_content" ->
                    getDisplayName(user) + ":" + getHumanReadableContent(note)
                else ->
                    getHumanReadableContent(note)
            }
        } else {
            // ユーザー情報が無い場合
            context.getString(R.string.notification_new_reply_ticker)
        }
        builder.setTicker(ticker)

        // The expanded big-text body is added only for "name_content" and "content". With "name"
        // or any unknown value, no big-text style is set.
        when (notificationDetailType) {
            "name_content", "content" -> {
                // 詳細に本文を表示
                builder.setStyle(
                    NotificationCompat.BigTextStyle().bigText(getHumanReadableContent(note))
                )
            }
        }

        // A missing user overrides the preference and shows the app name with the generic reply
        // text. The "name" mode uses the display name as title with empty body text.
        val contentText = when {
            // ユーザー情報が無い場合
            user == null -> {
                builder.setContentTitle(context.getString(R.string.app_name) + " (New Reply)")
                SSUtil.replaceTootsBoostFavorites(context, R.string.notification_new_reply_text)
            }
            notificationDetailType == "name" -> {
                // ユーザー名のみ表示
                builder.setContentTitle(getDisplayName(user))
                ""
            }
            else -> {
                // In "content" mode this method sets no title, only the body.
                if (notificationDetailType == "name_content") {
                    builder.setContentTitle(getDisplayName(user))
                }
                getHumanReadableContent(note)
            }
        }
        builder.setContentText(contentText)
        builder.setWhen(System.currentTimeMillis())
        builder.setAutoCancel(true)

        // ----------------------------------------
        // 通知
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Passes the same id, 1, for every reply notification.
        delegate.doNotify(1, builder, notificationManager)
    }

    private suspend fun _loadResizedUserMisskeyIconImage(
        user: User?,
        accountIdWIN: AccountIdWIN
    ): Bitmap {
        // A MisskeyException is treated like a missing instance. Both that case and a null user
        // fall back to the launcher icon.
        val misskey = try {
            Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
        } catch (e: MisskeyException) {
            null
        }
        if (misskey == null) {
            logger.ee("invalid instance")
            return BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher)
        }
        if (user == null) {
            return BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher)
        }
        // The 24-unit icon size is converted to pixels for this context before loading.
        val w = IconSize(24).toPixel(context)
        val accountIconLoader = AccountIconLoader(context, logger)
        return accountIconLoader
            .loadAccountIconDrawableWithRoundedAsync(
                accountIdWIN,
                user.toScreenNameWIN(accountIdWIN.instanceName),
                ServiceType.Misskey,
                w,
            )
            .toBitmap()
    }
}
