/*
 * Builds and posts Android notifications for new timeline posts, replies and direct messages, and
 * records per account what the new-posts notification currently shows. On the new-posts path,
 * showNewTweetTootNoteNotification creates the channels, loads the stored fetch results, merges
 * the new ones into them with NotificationMerger, posts one notification per account through
 * doNotify, and saves the merged list. updateNewTweetNotification later removes a read tab from
 * that saved list and then either cancels the notification or posts it again from what remains.
 * Below Android O, doNotify applies vibration and LED defaults itself and plays a ringtone,
 * throttled by a timestamp kept in the companion object. isAlreadyNotificationSent compares push
 * notification ids with the last id stored per account to skip repeats.
 */
package com.fennoria.core.usecase

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.text.SpannableStringBuilder
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.R
import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.AutoUpdaterFetchResult
import com.fennoria.domain.IconSize
import com.fennoria.domain.NotificationIconType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.domain.TabId
import com.fennoria.main.ui.IntentAccepterForNotification
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.mst_core.SSUtil
import com.fennoria.shared_core.repository.NotificationRepository
import com.fennoria.shared_core.getShortTitle
import com.fennoria.shared_core.util.AccountIconLoader
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import com.fennoria.shared_core.util.NotificationUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.lookupServiceType
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Twitter

/**
 * Instances share no per-instance state beyond lazily created helpers, but the ringtone throttle
 * timestamp is companion-level, so every delegate in the process shares it.
 */
class NotificationDelegate(
    private val logger: MyLogger,
    private val context: Context,
) : KoinComponent {
    private val accountRepository: AccountRepository by inject()
    /**
     * The logger is passed as a Koin parameter when this store is resolved, so the store is
     * created with the same logger as this delegate.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val editionDetector: EditionDetector by inject()
    /**
     * Created on first use and then reused by every method of this instance except
     * updateNewTweetNotification, which builds its own repository.
     */
    val notificationRepository by lazy {
        NotificationRepository(logger, context)
    }

    /**
     * The private "notification" preferences file that isAlreadyNotificationSent reads the last
     * notified ids from.
     */
    val preferenceForNotification: SharedPreferences by lazy {
        context.getSharedPreferences("notification", Context.MODE_PRIVATE)
    }

    /**
     * Returns the PendingIntent as well as the builder so the caller can reuse it. The fixed data
     * URI and the PI_REQUEST_CODE_REPLY request code keep this PendingIntent apart from the DM and
     * new-post ones, so FLAG_UPDATE_CURRENT replaces only this intent's extras.
     */
    fun _createNewReplyNotificationBuilder(iconBitmap: Bitmap?): Pair<NotificationCompat.Builder, PendingIntent> {
        // 起動用のIntentを生成
        val intent = Intent(context, IntentAccepterForNotification::class.java).apply {

            // Intent同一化の対策
            data = Uri.parse("https://notify.example/dummy/1")

            putExtra("NOTIFICATION_TYPE", 1)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val pendingIntent = PendingIntent.getActivity(context,
            PI_REQUEST_CODE_REPLY, intent, PendingIntent.FLAG_UPDATE_CURRENT or TkUtil.pendingIntentImmutableFlagIfOverM)

        // 通知の呼び出し
        val builder = NotificationCompat.Builder(context.applicationContext, "channel_reply").apply {
            setContentIntent(pendingIntent)
            // Replies use the generic icon type, not the new-post one.
            setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))

            if (iconBitmap != null) {
                setLargeIcon(iconBitmap)
            }
        }

        return Pair(builder, pendingIntent)
    }

    /**
     * The icon size of 24 is converted to pixels on the calling thread, and the loading itself
     * runs on Dispatchers.Default. The `when` covers every ServiceType with no else branch, so a
     * new service type will not compile until it gets a branch here. For Twitter accounts the
     * given client may be null, and the result may be null if no icon is loaded.
     */
    suspend fun loadAccountIconDrawableWithRoundedAsync(twitter: Twitter?, account: TPAccount): Drawable? {
        // 対象アカウントのアイコン画像を取得する
        val sizePx = IconSize(24).toPixel(context)
        return withContext(Dispatchers.Default) {
            val drawable = when (account.serviceType) {
                ServiceType.Twitter -> {
                    AccountIconLoader(context, logger).loadTwitterAccountIconDrawableWithRoundedAsync(twitter, account.screenNameWIN, sizePx)
                }

                ServiceType.Mastodon -> {
                    // Mastodon and Misskey clients are looked up from the account id, while the
                    // Twitter client comes from the caller.
                    val mastodonClient = Mastodon4jUtil.getMastodonClient(account.accountIdWIN, logger)
                    AccountIconLoader(context, logger).loadMastodonAccountIconDrawableWithRoundedAsync(mastodonClient, account.screenNameWIN, sizePx)
                }

                ServiceType.Misskey -> {
                    val misskey = Misskey4jUtil.getMisskeyInstance(account.accountIdWIN, logger)
                    AccountIconLoader(context, logger).loadMisskeyAccountIconDrawableWithRoundedAsync(misskey, account.screenNameWIN, sizePx)
                }
            }
            drawable
        }
    }

    /**
     * 新着通知を更新する (新着ツイートトゥートノート通知時)
     */
    suspend fun updateNewTweetNotification(accountIdWIN: AccountIdWIN, tabId: TabId) {
        // This local repository shadows the lazy property for the rest of this method.
        val notificationRepository = NotificationRepository(logger, context)
        val notificationInfoList = notificationRepository.loadFetchResultsOnNotification(accountIdWIN)
        logger.dd("fetchResultsOnNotification: ${notificationInfoList.size}")
        notificationInfoList.forEach {
            logger.dd(" tabId=${it.tabId}, 新着件数=${it.notifiableTweetsCount} [${it.title}]")
        }
        // If the read tab has no entry in the stored list, the method returns before anything is
        // saved, cancelled or posted again.
        val index = notificationInfoList.indexOfFirst { it.tabId == tabId }

        if (index == -1) {
            return
        }
        // 既読にしたタブに対応する通知データを削除して保存し直す
        val modifiedList = notificationInfoList.toMutableList().apply { removeAt(index) }
        // Saving must happen before the repost below, because the grouping method reloads this
        // stored list and merges into it. Reposting first would bring the removed tab back.
        notificationRepository.saveFetchResultsOnNotification(accountIdWIN, modifiedList)

        // Once the last tab is removed, the notification is cancelled instead of being posted
        // again with no entries.
        if (modifiedList.isEmpty()) {
            // 通知を削除する
            logger.dd("通知を削除する")
            cancelNewTweetTootNoteNotification(accountIdWIN)
        } else {
            // 残りの通知情報で再通知する
            logger.dd("まだ通知すべきタブが残っているので再通知する")
            val account = accountRepository.getAccountByAccountId(accountIdWIN)
            val accountIconDrawable = if (account != null) {
                // This edition gets no Twitter client, so a Twitter account's icon loader receives
                // null.
                val twitter = if (editionDetector.getEditionType().isぞーぺん()) {
                    null
                } else {
                    Twitter4JUtil.getTwitterInstance()
                }
                withContext(Dispatchers.Default) {
                    loadAccountIconDrawableWithRoundedAsync(twitter, account)
                }
            } else null
            // No new fetch results are passed, so the notification is rebuilt only from the merge
            // of the remaining entries saved just above. The icon is null if the account is not
            // found.
            showNewTweetTootNoteNotification(accountIdWIN, listOf(), accountIconDrawable)
        }
    }

    private fun cancelNewTweetTootNoteNotification(accountIdWIN: AccountIdWIN) {
        logger.dd("start")
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // 新着通知の通知IDはアカウントごとに 100000 + アカウントのインデックス
            val notificationId = accountRepository.getAccountIndex(accountIdWIN) + 100000
            notificationManager.cancel(notificationId)
        } catch (e: Throwable) {
            logger.ee(e)
        }
    }

    /**
     * 通知音を再生する
     */
    private fun playNotificationRingtone() {
        // A null URI means silent mode, so nothing is played.
        val ringtoneUri = notificationRepository.notificationRingtoneUrl
        if (ringtoneUri == null) {
            logger.dd("Silent")
        } else {
            // If no Ringtone can be created for the URI, the method returns quietly and the
            // throttle timestamp stays unchanged.
            val ringtone = RingtoneManager.getRingtone(context, ringtoneUri) ?: return
            val now = System.currentTimeMillis()
            // Suppose the last playback was at 10000 ms. A call at 12000 gives an elapsed time of
            // 2000, which is skipped. A call at 13500 gives 3500, which plays. Because the
            // timestamp starts at 0, the first call in a process always plays.
            val elapsedTime = now - sLastNotificationRingtonePlayedTime
            var log = "title[" + ringtone.getTitle(context) + "],"
            // 直前再生から3秒以内の再生は無視する
            if (elapsedTime < 3000) {
                log += " but skip!"
            } else {
                ringtone.play()
            }
            log += " elapsed["
            log += elapsedTime
            log += "ms]"

            logger.dd(log)
            // The timestamp is updated only when the ringtone plays, so the quiet window lasts
            // 3 seconds from the last actual playback.
            if (elapsedTime >= 3000) sLastNotificationRingtonePlayedTime = now
        }
    }

    /**
     * Only doNotify calls this, and only below Android O. setDefaults at the end replaces any
     * defaults already on the builder with the vibration and light flags chosen here.
     */
    private fun setVibrationLights(builder: NotificationCompat.Builder) {
        // バイブレーション
        var defaults = 0

        if (notificationRepository.isUseNotificationVibration) {
            defaults = defaults or Notification.DEFAULT_VIBRATE
        }

        // LED
        if (notificationRepository.isUseNotificationLED) {
            val color = notificationRepository.getNotificationLEDColor()
            // A transparent stored colour means the system default light. Any other colour is used
            // as a custom LED colour.
            if (color == TPColor.COLOR_TRANSPARENT) {
                // デフォルトの色を使用する
                logger.dd("default color")
                defaults = defaults or Notification.DEFAULT_LIGHTS
            } else {
                // カスタム色を使用する
                logger.dd("custom color[" + SharedUtil.hex(color) + "]")
                // The custom LED is on for 500 ms and off for 3000 ms.
                builder.setLights(color.value, 500, 3000)
            }
        } else {
            logger.dd("no LED")
        }

        // バイブ、光るを適用
        logger.dd("[$defaults]")
        builder.setDefaults(defaults)
    }

    /**
     * The notification id is 100000 plus the account index, so each account has exactly one
     * new-posts notification that later calls replace. The posted content and the list saved at
     * the end are both the merge of the previously saved results with the new ones.
     */
    @SuppressLint("InlinedApi")
    private fun showNewTweetTootNoteNotificationForGroupingMode(
        accountIdWIN: AccountIdWIN, fetchResultOrderedList: List<AutoUpdaterFetchResult>, accountIconDrawable: Drawable?, nm: NotificationManager) {

        // Bitmapに変換して使用する
        val iconBitmap: Bitmap? = accountIconDrawable?.toBitmap()

        // 識別用にアカウントIDごとに通知IDを変える
        val notificationId = accountRepository.getAccountIndex(accountIdWIN) + 100000

        // 既存の通知情報を取得
        val lastFetchResultOrderedList = notificationRepository.loadFetchResultsOnNotification(accountIdWIN)

        // 通知情報をマージ
        val mergedFetchResultOrderedList = NotificationMerger(logger).mergeFetchResults(lastFetchResultOrderedList, fetchResultOrderedList)
        logger.dd("通知内の件数: ${mergedFetchResultOrderedList.size}")

        // 起動用のIntentを生成
        val intent = Intent(context, IntentAccepterForNotification::class.java).apply {

            // Intent同一化の対策
            data = Uri.parse("https://notify.example/dummy/201/" + System.currentTimeMillis())

            // The data URI ends with the current time, so each call produces a separate
            // PendingIntent. Earlier notifications' content intents keep their own tab lists
            // instead of being overwritten.
            putExtra("NOTIFICATION_TYPE", 201)
            // タブ情報はマージ後の全更新タブ情報を渡す
            putExtra("TAB_IDS", mergedFetchResultOrderedList.map { it.tabId.value.toString() }.toTypedArray())  // 対象タブの指定
            // The account id and instance name together identify the account to the receiving
            // activity.
            putExtra("ACCOUNT_ID", accountIdWIN.accountId.value)
            putExtra("ACCOUNT_INSTANCE_NAME", accountIdWIN.instanceName.rawValue)

            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val pendingIntent = PendingIntent.getActivity(context,
            PI_REQUEST_CODE_NEW_TWEET, intent, PendingIntent.FLAG_UPDATE_CURRENT or TkUtil.pendingIntentImmutableFlagIfOverM)

        // 通知の呼び出し
        val serviceType = accountIdWIN.lookupServiceType(accountRepository)
        // A service type that cannot be resolved (null) falls back to the notes channel, the same
        // as Misskey.
        val channelId = when (serviceType) {
            ServiceType.Twitter -> "new_tweets"
            ServiceType.Mastodon -> "new_toots"
            ServiceType.Misskey, null -> "new_notes"
        }
        val builder = NotificationCompat.Builder(context.applicationContext, channelId)
            .apply {
                setContentIntent(pendingIntent)

                // スワイプなどによるページ削除時の動作指定
                val intentForDelete = Intent(context, IntentAccepterForNotification::class.java).apply {
                    // Unlike the content intent, this URI is stable for an account's notification
                    // id. Dismissing the notification therefore always resolves to the same
                    // per-account PendingIntent.
                    data = Uri.parse("https://notify.example/dummy/202/$notificationId")
                    putExtra("NOTIFICATION_TYPE", 202)
                    putExtra("ACCOUNT_ID", accountIdWIN.accountId.value)
                    putExtra("ACCOUNT_INSTANCE_NAME", accountIdWIN.instanceName.rawValue)
                }
                // The delete intent shares this request code with the content intent but carries
                // its own per-account data URI. The two therefore resolve to separate PendingIntents,
                // one per account, and FLAG_UPDATE_CURRENT on one does not overwrite the extras of
                // the other.
                val pendingIntentForDelete = PendingIntent.getActivity(context,
                    PI_REQUEST_CODE_NEW_TWEET, intentForDelete, PendingIntent.FLAG_UPDATE_CURRENT or TkUtil.pendingIntentImmutableFlagIfOverM)
                setDeleteIntent(pendingIntentForDelete)

                // New-post notifications use the NewTweet icon type, unlike the reply and DM
                // builders.
                setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.NewTweet))

                if (iconBitmap != null) {
                    setLargeIcon(iconBitmap)
                }

                val titleBuilder = SpannableStringBuilder()
                // The same base string is reworded for each service, and unresolved services get
                // the notes wording.
                titleBuilder.append(
                    when (serviceType) {
                        ServiceType.Twitter -> context.getString(R.string.event_log_message_new_tweets)
                        ServiceType.Mastodon -> SSUtil.replaceTootsBoostFavorites(context, R.string.event_log_message_new_tweets)
                        ServiceType.Misskey, null -> SSUtil.replaceNotesRenoteFavorites(context, R.string.event_log_message_new_tweets)
                    }
                )
                val account = accountRepository.getAccountByAccountId(accountIdWIN)
                // The screen name is appended only when the account is found. Otherwise the title
                // is the bare message.
                if (account != null) {
                    titleBuilder.appendWith(" (@${account.screenNameWIN})").relativeSize(0.8f)
                }
                setContentTitle(titleBuilder)

                setTicker(titleBuilder)
                // The collapsed text is the tab count followed by the short titles. For example,
                // two tabs titled Home and List give "2: Home, List".
                setContentText(mergedFetchResultOrderedList.size.toString() + ": " + mergedFetchResultOrderedList.joinToString(", ") { it.getShortTitle() })
                // This text builder shadows the outer notification builder name inside this block.
                // It is only the expanded big-text body, with one line per merged tab.
                val builder = SpannableStringBuilder()
                mergedFetchResultOrderedList.forEachIndexed { index, it ->
                    if (index >= 1) {
                        builder.append("\n")
                    }
                    // A count of exactly 1 uses the singular string. Any other count, including 0,
                    // uses the formatted plural string.
                    val countText = if (it.insertedCount == 1) {
                        context.getString(R.string.event_log_message_1_tweet)
                    } else {
                        context.getString(R.string.event_log_message_n_tweets, it.insertedCount)
                    }.let {
                        when (serviceType) {
                            ServiceType.Twitter -> it
                            ServiceType.Mastodon -> SSUtil.replaceTootsBoostFavorites(context, it)
                            ServiceType.Misskey, null -> SSUtil.replaceNotesRenoteFavorites(context, it)
                        }
                    }
                    builder.append(it.getShortTitle() + ": " + countText)
                }
                setStyle(NotificationCompat.BigTextStyle().bigText(builder))
                setWhen(System.currentTimeMillis())
                // The notification stays when tapped. It goes away only when the user dismisses it
                // (which fires the delete intent) or when updateNewTweetNotification cancels it.
                setAutoCancel(false)

                logger.dd("notify[$notificationId]: $builder")
            }
        // If posting throws, the merged list is not saved. The exception reaches the catch in
        // showNewTweetTootNoteNotification, so the stored list still holds the previous entries.
        doNotify(notificationId, builder, nm)

        // 最終通知情報を保存
        notificationRepository.saveFetchResultsOnNotification(accountIdWIN, mergedFetchResultOrderedList)

    }

    /**
     * This builder is like the reply builder but uses the DM channel, type 2, its own request code
     * and data URI, and returns only the builder.
     */
    fun _createNewMessageNotificationBuilder(iconBitmap: Bitmap?): NotificationCompat.Builder {
        // 起動用のIntentを生成
        val intent = Intent(context, IntentAccepterForNotification::class.java).apply {

            // Intent同一化の対策
            data = Uri.parse("https://notify.example/dummy/2")

            putExtra("NOTIFICATION_TYPE", 2)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val pendingIntent = PendingIntent.getActivity(context,
            PI_REQUEST_CODE_DM, intent, PendingIntent.FLAG_UPDATE_CURRENT or TkUtil.pendingIntentImmutableFlagIfOverM)

        // 通知の呼び出し
        val builder = NotificationCompat.Builder(context.applicationContext, "channel_dm").apply {
            setContentIntent(pendingIntent)

            setSmallIcon(NotificationUtil.getNotificationIconRes(NotificationIconType.Others))

            if (iconBitmap != null) {
                setLargeIcon(iconBitmap)
            }
        }

        return builder
    }

    /**
     * From Android O on, sound, vibration and lights come from the channel settings, so the
     * builder is posted unchanged. Below O, the defaults are applied first and the ringtone is
     * played after posting.
     */
    fun doNotify(notificationId: Int, builder: NotificationCompat.Builder, nm: NotificationManager) {
        logger.dd("notify[$notificationId]")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知チャネルで設定されるので標準処理ではいじらない
            nm.notify(notificationId, builder.build())
        } else {
            setVibrationLights(builder)

            nm.notify(notificationId, builder.build())

            // 通知音を再生する
            playNotificationRingtone()
        }
    }

    /**
     * プッシュ通知関連の共通コード
     *
     * @return 通知済ならtrue
     */
    @SuppressLint("InlinedApi")
    fun isAlreadyNotificationSent(
        logPrefix: String,
        prefKeyLastNotificationIdBase: String,
        notificationId: Long,
        accountId: AccountId,
    ): Boolean {
        // 前回通知したIDより新しいIDなら未通知とする
        val sharedPreferences = preferenceForNotification
        // The key is the base string followed by the account id, so each base and account pair
        // keeps its own last id.
        val prefkeyLastNotificationId = prefKeyLastNotificationIdBase + accountId
        // A missing key reads as 0, so any positive id counts as not yet sent the first time.
        val lastNotificationId = sharedPreferences.getLong(prefkeyLastNotificationId, 0)
        // Ids are compared by order, not only by equality. If the stored id is 500, an incoming
        // 500 or 480 counts as already sent. An incoming 501 is saved as the new last id and the
        // method returns false.
        if (notificationId <= lastNotificationId) {
            logger.d(logPrefix + "isAlreadyNotificationSent: 通知済, lastId[" + lastNotificationId +
                    "], id[" + notificationId + "], key[" + prefkeyLastNotificationId + "]")
            return true //  already sent
        }
        logger.d(logPrefix + "isAlreadyNotificationSent: 未通知, lastId[" + lastNotificationId +
                "], id[" + notificationId + "], key[" + prefkeyLastNotificationId + "]")

        // 最終通知IDを保存
        notificationRepository.saveLastNotificationId(prefKeyLastNotificationIdBase, accountId, notificationId)

        return false
    }

    /**
     * 新着ツイートトゥートノート通知を作成・表示する
     */
    fun showNewTweetTootNoteNotification(accountIdWIN: AccountIdWIN, fetchResultOrderedList: List<AutoUpdaterFetchResult>, accountIconDrawable: Drawable?) {
        // Errors from creating channels, merging or posting are caught and logged here and are
        // never rethrown to the caller.
        logger.dd("start")
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // 通知チャネルを作成
            NotificationUtil.createNotificationChannels(context, notificationRepository)

            showNewTweetTootNoteNotificationForGroupingMode(accountIdWIN, fetchResultOrderedList, accountIconDrawable, nm)

        } catch (e: Throwable) {
            logger.ee(e)
        }
    }

    /**
     * The three request codes, together with each intent's data URI, keep the reply, DM and
     * new-post PendingIntents separate. The ringtone timestamp lives here so the three-second
     * window applies across every delegate instance.
     */
    companion object {

        const val PI_REQUEST_CODE_REPLY = 0
        const val PI_REQUEST_CODE_DM = 1
        const val PI_REQUEST_CODE_NEW_TWEET = 2

        // 最終通知音再生日時
        private var sLastNotificationRingtonePlayedTime: Long = 0
    }
}
