/*
 * Builds and posts Android notifications for new posts, direct messages and replies, and uses
 * stored ids to skip items already notified. For new posts, showNewPostNotification first creates
 * the channels. showNewPostNotificationIn then merges the stored fetch results with the new ones,
 * builds the intents and text, posts through doNotify and saves the merged list back.
 * updateNewTweetNotification drops one tab from that saved list, then either cancels the
 * notification or posts it again with no new results. The notification id is the account index
 * plus 100000, and the show and cancel paths must compute it the same way.
 */
package com.fennoria.shared_core.usecase

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.os.Build
import android.text.SpannableStringBuilder
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.net.toUri
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.AutoUpdaterFetchResult
import com.fennoria.domain.IconSize
import com.fennoria.domain.NotificationIconType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.domain.TabId
import com.fennoria.public_resource.R
import com.fennoria.shared_core.getShortTitle
import com.fennoria.shared_core.repository.NotificationRepository
import com.fennoria.shared_core.util.AccountIconLoader
import com.fennoria.shared_core.util.NotificationUtil
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.getAccountAliasOrScreenName
import com.fennoria.shared_core.util.lookupServiceType
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class NotificationDelegate(
    private val logger: MyLogger,
    private val context: Context
): KoinComponent {
    /**
     * Resolved through Koin on first use; supplies account indexes, accounts and service types.
     */
    private val accountRepository: AccountRepository by inject()
    val notificationRepository by lazy { NotificationRepository(logger, context) }
    /**
     * isAlreadyNotificationSent reads last notified ids from this file, while the matching write
     * goes through notificationRepository.saveLastNotificationId.
     */
    val preferenceForNotification: SharedPreferences by lazy {
        context.getSharedPreferences("notification", Context.MODE_PRIVATE)
    }

    companion object {
        /**
         * The main module's trampoline activity that notification taps open (named, since this
         * module sits below the main module).
         */
        private const val INTENT_ACCEPTER_FOR_NOTIFICATION = "com.fennoria.main.ui.IntentAccepterForNotification"

        /**
         * Request codes for PendingIntent.getActivity: the reply, DM and new-post builders each
         * use their own.
         */
        const val PI_REQUEST_CODE_REPLY = 0
        const val PI_REQUEST_CODE_DM = 1
        const val PI_REQUEST_CODE_NEW_TWEET = 2


        /**
         * Lives in the companion object, so every instance shares it. It starts at zero, so the
         * first ringtone always passes the 3000 ms gap check.
         */
        private var sLastNotificationRingtonePlayedTime: Long = 0
    }

    /**
     * Uses the same id rule as showNewPostNotificationIn: account index 2 gives id 100002. Any
     * exception is logged and swallowed, so a failed cancel leaves the notification on screen.
     */
    private fun cancelNewPostNotification(
        accountIdWIN: AccountIdWIN,
    ) {
        logger.dd { "start" }
        try {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val accountIndex = accountRepository.getAccountIndex(accountIdWIN)
            val notificationId = accountIndex + 100000
            notificationManager.cancel(notificationId)
        } catch (e: Throwable) {
            logger.ee(e)
        }
    }

    /**
     * Has a side effect: when the id is new it records it, so a second call with the same id
     * returns true. With a stored 500, id 500 returns true, and id 501 saves 501 and returns
     * false. A missing key reads as 0, so any positive id counts as new the first time.
     */
    @SuppressLint("InlinedApi")
    fun isAlreadyNotificationSent(
        logPrefix: String,
        prefKeyLastNotificationIdBase: String,
        id: Long,
        accountId: AccountId,
    ): Boolean {
        val preferenceForNotification = preferenceForNotification
        val prefKey = prefKeyLastNotificationIdBase + accountId.toString()

        // 前回の通知済みIDを取得（未設定なら 0）
        val lastNotificationId = preferenceForNotification.getLong(prefKey, 0)

        val isAlreadyNotificationSent: Boolean
        if (id <= lastNotificationId) {
            logger.d(logPrefix + "isAlreadyNotificationSent: 通知済, lastId[$lastNotificationId], id[$id], key[$prefKey]")

            // 通知済み
            isAlreadyNotificationSent = true
        } else {
            logger.d(logPrefix + "isAlreadyNotificationSent: 未通知, lastId[$lastNotificationId], id[$id], key[$prefKey]")

            // 未通知、通知済みとして記録
            notificationRepository.saveLastNotificationId(prefKeyLastNotificationIdBase, accountId, id)

            isAlreadyNotificationSent = false
        }
        return isAlreadyNotificationSent
    }

    /**
     * Called only by doNotify below Android O. A null ringtone URI means silent and returns early,
     * and a null Ringtone from RingtoneManager also plays nothing.
     */
    private fun playNotificationRingtone() {
        val notificationRingtoneUrl = notificationRepository.getNotificationRingtoneUrl()

        val ringtone = if (notificationRingtoneUrl == null) {
            logger.dd { "Silent" }
            return
        } else {
            RingtoneManager.getRingtone(context, notificationRingtoneUrl)
        }
        if (ringtone != null) {
            val now = System.currentTimeMillis()
            // If the last sound played at 10000 and now is 12500, the elapsed 2500 is skipped and
            // 10000 stays stored, so a sound at 13100 still plays.
            val ms = now - sLastNotificationRingtonePlayedTime
            // Sounds within 3000 ms of the last played one are dropped. The time is stored only
            // when the ringtone plays.
            if (ms < 3000) {
                // 前回の通知からX秒以内にまた着信音が鳴る場合は抑止する
                logger.dd { "title[${ringtone.getTitle(context)}], but skip! elapsed[${ms}ms]" }
            } else {
                ringtone.play()
                logger.dd { "title[${ringtone.getTitle(context)}], elapsed[${ms}ms]" }
                sLastNotificationRingtonePlayedTime = now
            }
        }
    }

    /**
     * Builds one defaults bitmask and applies it at the end. A transparent LED colour means the
     * device default lights, and any other colour blinks 500 ms on and 3000 ms off. With both
     * options off, defaults is 0.
     */
    private fun setVibrationLights(builder: NotificationCompat.Builder) {
        // バイブレーションとランプの色
        var defaults = 0

        // バイブレーションのON/OFF
        val useNotificationVibration = notificationRepository.isUseNotificationVibration()
        if (useNotificationVibration) {
            defaults = defaults or NotificationCompat.DEFAULT_VIBRATE
        }

        // ランプのON/OFF
        val notificationLED = notificationRepository.isUseNotificationLED()
        if (notificationLED) {
            // ランプの色
            val notificationLEDColor = notificationRepository.getNotificationLEDColor()
            if (notificationLEDColor == TPColor.COLOR_TRANSPARENT) {
                logger.dd { "default color" }
                defaults = defaults or NotificationCompat.DEFAULT_LIGHTS
            } else {
                logger.dd { "custom color[${SharedUtil.hex(notificationLEDColor)}]" }
                builder.setLights(notificationLEDColor.value, 500, 3000)
            }
        } else {
            logger.dd { "no LED" }
        }

        logger.dd { "[$defaults]" }

        builder.setDefaults(defaults)
    }

    @SuppressLint("InlinedApi")
    private fun showNewPostNotificationIn(
        accountIdWIN: AccountIdWIN,
        fetchResults: List<AutoUpdaterFetchResult>,
        icon: Drawable?,
    ) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A null icon gives no large icon.
        val iconBitmap = icon?.toBitmap()
        val accountIndex = accountRepository.getAccountIndex(accountIdWIN)
        // Must match the id computed in cancelNewPostNotification.
        val notificationId = accountIndex + 100000

        // 表示中の通知の内容と今回の結果をマージする
        val alreadyFetchResults = notificationRepository.loadFetchResultsOnNotification(accountIdWIN)
        // The merge rules live in NotificationMerger. The merged list drives the tab ids, subtext
        // and expanded text, and it is what gets saved at the end.
        val mergedFetchResults = NotificationMerger(logger).mergeFetchResults(alreadyFetchResults, fetchResults)
        logger.dd {"通知内の件数: ${mergedFetchResults.size}"}

        // タップ時の起動Intent
        val intent = Intent().setClassName(context, INTENT_ACCEPTER_FOR_NOTIFICATION)
            .apply {
                // The current time in the URI makes each post's Intent differ from the last one,
                // so each post gets a new PendingIntent rather than updating an older one.
                data = "https://app.example/dummy/201/${System.currentTimeMillis()}".toUri()
                putExtra("NOTIFICATION_TYPE", 201)
                putExtra("TAB_IDS", mergedFetchResults.map { it.tabId.value.toString() }.toTypedArray())
                putExtra("ACCOUNT_ID", accountIdWIN.accountId.rawValue)
                putExtra("ACCOUNT_INSTANCE_NAME", accountIdWIN.instanceName.rawValue)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        val pendingIntentForLaunch = PendingIntent.getActivity(
            context,
            PI_REQUEST_CODE_NEW_TWEET,
            intent,
            TkUtil.getPendingIntentImmutableFlagIfOverM() or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val serviceType = accountIdWIN.lookupServiceType(accountRepository)

        // 通知チャンネルIDの値を決める
        val channelId = when (serviceType) {
            ServiceType.Twitter -> "new_tweets"
            ServiceType.Mastodon -> "new_toots"
            ServiceType.Misskey -> "new_notes"
            ServiceType.Bluesky -> "new_posts"
            ServiceType.Taittsuu -> throw IllegalStateException("Taittsuu is not supported")
            null -> "new_notes"
        }

        // The builder is created with the application context, while the PendingIntents above use
        // the context passed to the constructor.
        val builder = NotificationCompat.Builder(context.applicationContext, channelId)
        builder.setContentIntent(pendingIntentForLaunch)

        // Same request code as the launch intent, but this Intent has its own per-account data, so
        // the two remain separate PendingIntents, one per account.
        val onDeleteIntent = PendingIntent.getActivity(
            context,
            PI_REQUEST_CODE_NEW_TWEET,
            Intent().setClassName(context, INTENT_ACCEPTER_FOR_NOTIFICATION)
                .apply {
                    data = "https://app.example/dummy/202/$notificationId".toUri()
                    putExtra(
                        "NOTIFICATION_TYPE",
                        202
                    ) // 自分で設定する必要あり
                    putExtra("ACCOUNT_ID", accountIdWIN.accountId.rawValue)
                    putExtra(
                        "ACCOUNT_INSTANCE_NAME",
                        accountIdWIN.instanceName.rawValue)
                },
            TkUtil.getPendingIntentImmutableFlagIfOverM() or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Swiping the notification away opens the trampoline with type 202 and the account, so
        // that side can react to the dismissal.
        builder.setDeleteIntent(onDeleteIntent)

        val resId = NotificationUtil.getNotificationIconRes(NotificationIconType.NewTweet)
        builder.setSmallIcon(resId)
        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap)
        }

        // The same spannable serves as title and text. The account alias or screen name is
        // appended at 80% size only when the account lookup succeeds.
        val messageBuilder = SpannableStringBuilder()
        messageBuilder.append(when (serviceType) {
            ServiceType.Mastodon -> SSUtil.replaceToMastodonStyle(context, R.string.event_log_message_new_tweets)
            ServiceType.Misskey -> SSUtil.replaceToMisskeyStyle(context, R.string.event_log_message_new_tweets)
            ServiceType.Twitter -> context.getString(R.string.event_log_message_new_tweets)
            ServiceType.Bluesky -> SSUtil.replaceToBlueskyStyle(context, R.string.event_log_message_new_tweets)
            ServiceType.Taittsuu -> throw IllegalStateException("Taittsuu is not supported")
            null -> SSUtil.replaceToMisskeyStyle(context, R.string.event_log_message_new_tweets)
        })
        val account = accountRepository.getAccountByAccountId(accountIdWIN)
        if (account != null) {
            val accountString = account.getAccountAliasOrScreenName()
            messageBuilder.appendWith(" ($accountString)").relativeSize(0.8f)
        }
        builder.setContentTitle(messageBuilder)
        builder.setContentText(messageBuilder)

        // For two results titled Home and List this gives "2: Home, List".
        builder.setSubText("${mergedFetchResults.size}: ${mergedFetchResults.joinToString(", ") { it.getShortTitle() }}")

        // 複数行の時
        val bigTextBuilder = SpannableStringBuilder()
        // One line per merged result, separated by newlines. An insertedCount of 1 picks the
        // singular string, and 3 formats the plural string with 3.
        mergedFetchResults.withIndex().forEach { (index, it) ->
            if (index >= 1) {
                bigTextBuilder.append("\n")
            }

            val msg = if (it.insertedCount == 1) {
                context.getString(R.string.event_log_message_1_tweet)
            } else {
                context.getString(R.string.event_log_message_n_tweets, it.insertedCount)
            }

            val messageString = when (serviceType) {
                ServiceType.Mastodon ->SSUtil.replaceToMastodonStyle(context, msg)
                ServiceType.Misskey -> SSUtil.replaceToMisskeyStyle(context, msg)
                ServiceType.Twitter -> msg
                ServiceType.Bluesky -> SSUtil.replaceToBlueskyStyle(context, msg)
                ServiceType.Taittsuu -> throw IllegalStateException("Taittsuu is not supported")
                null -> SSUtil.replaceToMisskeyStyle(context, msg)
            }
            bigTextBuilder.append(
                it.getShortTitle() + ": " + messageString
            )
        }
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(bigTextBuilder))

        builder.setWhen(System.currentTimeMillis())

        // The notification stays after a tap. It goes away through cancelNewPostNotification or
        // when the user dismisses it.
        builder.setAutoCancel(false)

        // 通知
        logger.dd { "notify[${notificationId}]: $bigTextBuilder" }
        // Runs before the save, so if posting throws, the stored list is not updated.
        doNotify(notificationId, builder, notificationManager)

        // 既読化（表示したものを記憶）
        notificationRepository.saveFetchResultsOnNotification(accountIdWIN, mergedFetchResults)
    }

    /**
     * Uses a fixed data URI and request code, so with FLAG_UPDATE_CURRENT each call reuses and
     * updates the same PendingIntent. This only returns the builder: the caller sets the content
     * and posts it, for example through doNotify.
     */
    fun _createNewMessageNotificationBuilder(iconBitmap: Bitmap?): NotificationCompat.Builder {
        // DM通知のタップ時の起動Intent
        val intent = Intent().setClassName(context, INTENT_ACCEPTER_FOR_NOTIFICATION)
            .apply {
                data = "https://app.example/dummy/2".toUri()
                putExtra("NOTIFICATION_TYPE", 2)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        val pendingIntentForLaunch = PendingIntent.getActivity(
            context,
            PI_REQUEST_CODE_DM,
            intent,
            TkUtil.getPendingIntentImmutableFlagIfOverM() or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val channelId = "channel_dm"
        val builder = NotificationCompat.Builder(context.applicationContext, channelId)
        builder.setContentIntent(pendingIntentForLaunch)
        val resId = NotificationUtil.getNotificationIconRes(NotificationIconType.Others)
        builder.setSmallIcon(resId)

        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap)
        }
        return builder
    }

    /**
     * Same shape as the DM builder, with its own request code and channel. It also returns the
     * launch PendingIntent so the caller can reuse it.
     */
    fun _createNewReplyNotificationBuilder(iconBitmap: Bitmap?): Pair<NotificationCompat.Builder, PendingIntent> {
        // リプライ通知のタップ時の起動Intent
        val intent = Intent().setClassName(context, INTENT_ACCEPTER_FOR_NOTIFICATION)
            .apply {
                data = "https://app.example/dummy/1".toUri()
                putExtra("NOTIFICATION_TYPE", 1)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        val pendingIntentForLaunch = PendingIntent.getActivity(
            context,
            PI_REQUEST_CODE_REPLY,
            intent,
            TkUtil.getPendingIntentImmutableFlagIfOverM() or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val channelId = "channel_reply"
        val builder = NotificationCompat.Builder(context.applicationContext, channelId)
        builder.setContentIntent(pendingIntentForLaunch)
        val resId = NotificationUtil.getNotificationIconRes(NotificationIconType.Others)
        builder.setSmallIcon(resId)

        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap)
        }
        return Pair(builder, pendingIntentForLaunch)
    }

    /**
     * On Android O and later, vibration, lights and sound come from the channel settings. Before
     * O, this method applies them itself, and the ringtone plays after notify within the 3000 ms
     * throttle.
     */
    fun doNotify(
        notificationId: Int,
        builder: NotificationCompat.Builder,
        manager: NotificationManager
    ) {
        logger.dd { "notify[$notificationId]" }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8以降
            // バイブとランプの色はチャンネルで設定するのでここでは何もしない
            manager.notify(notificationId, builder.build())
        } else {
            // Android 7以前
            // バイブとランプの色
            setVibrationLights(builder)
            manager.notify(notificationId, builder.build())

            // 着信音
            playNotificationRingtone()
        }
    }

    /**
     * The 24 dp icon size is converted to pixels on the calling thread, and the load then runs on
     * the IO dispatcher.
     */
    suspend fun loadAccountIconDrawableWithRoundedAsync(account: TPAccount): Drawable? {
        val iconSizePx = IconSize(24).toPixel(context)
        return withContext(Dispatchers.IO) {
            AccountIconLoader(context, logger).loadAccountIconDrawableWithRoundedAsync(
                account.accountIdWIN,
                account.screenNameWIN,
                account.serviceType,
                iconSizePx
            )
        }
    }

    /**
     * Channels are created before building, since the builders name channel ids. Every throwable,
     * including the unsupported-service exception, is logged and swallowed.
     */
    fun showNewPostNotification(
        accountIdWIN: AccountIdWIN,
        result: List<AutoUpdaterFetchResult>,
        icon: Drawable?,
    ) {
        logger.dd { "start" }

        try {
            // この中で通知チャンネルを生成する
            NotificationUtil.createNotificationChannels(context, notificationRepository)

            showNewPostNotificationIn(accountIdWIN, result, icon)
        } catch (e: Throwable) {
            logger.ee(e)
        }
    }

    /**
     * Removes one tab's entry from the saved list, then cancels the notification or rebuilds it
     * from what remains.
     */
    suspend fun updateNewTweetNotification(
        accountIdWIN: AccountIdWIN,
        excludeTabId: TabId,
    ) {
        // A fresh repository instance, separate from the lazy notificationRepository property.
        val notificationRepository = NotificationRepository(logger, context)
        val fetchResultsOnNotification = notificationRepository.loadFetchResultsOnNotification(accountIdWIN)

        logger.dd { "fetchResultsOnNotification: ${fetchResultsOnNotification.size}" }
        fetchResultsOnNotification.forEach {
            logger.dd { " tabId=${it.tabId}, 新着件数=${it.notifiableTweetsCount} [${it.title}]" }
        }

        // Only the first entry with the matching tab id is removed, and nothing happens when no
        // entry matches.
        val index = fetchResultsOnNotification.indexOfFirst { it.tabId == excludeTabId }
        if (index != -1) {
            // 指定されたタブを除去した残りで通知を再作成する

            val newFetchResultsOnNotification = fetchResultsOnNotification.toMutableList()
            newFetchResultsOnNotification.removeAt(index)

            // Saved before the cancel or repost, so the stored list already lacks the tab when
            // showNewPostNotificationIn loads it again.
            notificationRepository.saveFetchResultsOnNotification(accountIdWIN, newFetchResultsOnNotification)

            if (newFetchResultsOnNotification.isEmpty()) {
                // 通知すべきタブが残っていないので全クリア
                logger.dd { "通知を削除する" }
                cancelNewPostNotification(accountIdWIN)
            } else {
                logger.dd { "まだ通知すべきタブが残っているので再通知する" }

                // リロード
                val account = accountRepository.getAccountByAccountId(accountIdWIN)
                // A missing account only costs the large icon; the repost still goes ahead.
                val accountIconDrawableWithRounded = if (account != null) {
                    withContext(Dispatchers.IO) {
                        loadAccountIconDrawableWithRoundedAsync(account)
                    }
                } else {
                    null
                }

                // With no new results, the repost shows what the merger makes of the saved entries
                // alone, and that result is saved again.
                showNewPostNotification(
                    accountIdWIN,
                    emptyList(), // タブ更新は新規の更新はないので空で
                    accountIconDrawableWithRounded) // アイコンは再ロードする
            }
        }
    }
}
