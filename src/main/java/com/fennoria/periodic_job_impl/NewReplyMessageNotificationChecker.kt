/*
 * Fetches the newest mention and the newest direct message for one account through twitter4j and
 * turns them into notifications. startAsync does the network calls on the Default dispatcher
 * inside Stats.useNetworkConnection, then returns to Main. It stops there if the main account
 * changed meanwhile; otherwise showNotifications passes each list's first item to a
 * NotificationDelegate. When the delegate reports a new item, the checker updates
 * NotificationStaticData, persists it, emits on the EventBus and records an EventLog entry.
 */
package com.fennoria.periodic_job_impl

import android.content.Context
import android.content.pm.PackageManager
import com.fennoria.auth_api.AccountProvider
import com.fennoria.core.NotificationConfig
import com.fennoria.core.NotificationStaticData
import com.fennoria.shared_core.usecase.NotificationDelegate
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.EventLog
import com.fennoria.domain.Stats
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.DirectMessage
import twitter4j.ResponseList
import twitter4j.Paging
import twitter4j.Status
import twitter4j.Twitter

class NewReplyMessageNotificationChecker(
    private val context: Context,
    val logger: MyLogger,
    val notificationConfig: NotificationConfig
) : KoinComponent {
    /**
     * Both stores are resolved lazily through Koin on first use, each receiving this checker's
     * logger as a parameter.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val eventLogDataStore: EventLogDataStore by inject { parametersOf(logger) }
    private val accountProvider: AccountProvider by inject()
    private val eventBus: EventBus by inject()
    /**
     * Fixed to AccountId.DEFAULT, which selects the Twitter instance and the sent-from-me check,
     * whereas saved data and event logs use accountProvider.getMainAccountId().
     */
    val mAccountId = AccountId.DEFAULT

    /**
     * Asks for one message only; the elapsed time is logged, and a null result is logged and
     * passed on unchanged.
     */
    fun checkMessages(twitter: Twitter): ResponseList<DirectMessage>? {
        val startTimeMillis = System.currentTimeMillis()
        return twitter.getDirectMessages(1).also {
            logger.ddWithElapsedTime("[RequestProfile] twitter.getDirectMessages, [{elapsed}ms]", startTimeMillis)
            if (it == null) {
                logger.ii("result is null")
            }
        }
    }

    fun checkReplies(twitter: Twitter): ResponseList<Status>? {
        val paging = Paging()
        // Only the latest mention is requested, because the notification step reads index 0 alone.
        paging.count = 1

        val startTimeMillis = System.currentTimeMillis()

        return twitter.getMentionsTimeline(paging).also {
            logger.ddWithElapsedTime("[RequestProfile] twitter.getMentionsTimeline, [{elapsed}ms]", startTimeMillis)
            if (it == null) {
                logger.ii("result is null")
            }
        }
    }

    private fun makeApplicationContext(context: Context): Context {
        return try {
            // On NameNotFoundException the given context is returned instead, so callers always
            // get a usable Context.
            context.createPackageContext(context.packageName, Context.CONTEXT_RESTRICTED)
        } catch (e: PackageManager.NameNotFoundException) {
            logger.e(e)
            context
        }
    }

    private suspend fun showNewMessageNotification(context: Context,
                                                   id: AccountId,
                                                   messages: ResponseList<DirectMessage>?
    ) {
        // A null or empty list leaves no notification and no event log entry.
        if (messages == null || messages.size < 1) return

        val dm = messages[0]
        // A newest DM sent by the account itself is skipped entirely, so not even NoNewMessage is
        // logged.
        if (Twitter4JUtil.isSentFromMe(context, mAccountId, dm)) return
        val applicationContext = makeApplicationContext(context)
        val notificationDelegate = NotificationDelegate(logger, context, applicationContext)
        // The delegate decides newness itself, with access to the repository; only true leads to
        // the shared-state update below.
        val isNewMessage = notificationDelegate.showNewDMNotification(dm, rawDataRepository)
        if (!isNewMessage) {
            // The NoNewMessage entry is written only when debug mode is on.
            if (TkConfig.debugMode.value) {
                eventLogDataStore.add(EventLog.create(id, EventLog.EventType.NoNewMessage, "", 0, "", 0L))
            }
        } else {
            logger.dd("new dm!")
            // 新DMがあったことを関連インスタンスに通知
            NotificationStaticData.apply {
                // Shared fields are set and saved before the EventBus emit, so a listener reacting
                // to the event finds the new top id and load time already stored.
                sForceReloadDMAfterNextDBLoad = true
                sDMTopDataId = dm.id
                sDMTopMessageLoadedTime = System.currentTimeMillis()
                saveDMTopData(id, logger)
            }
            // EventBusで通知
            eventBus.emitNewMessageState(true)

            // ログ
            eventLogDataStore.add(EventLog.create(id, EventLog.EventType.NewMessage, "", 1, "", 0L))
        }
    }

    private suspend fun showNewReplyNotification(context: Context,
                                                 id: AccountId,
                                                 replies: ResponseList<Status>?
    ) {
        // Unlike DMs, replies have no sent-from-me check before the delegate is called.
        if (replies == null || replies.size < 1) return

        val status = replies[0]
        val applicationContext = makeApplicationContext(context)
        logger.dd("new reply tweet![" + status.id + "][" + status.text + "]")
        val notificationDelegate = NotificationDelegate(logger, context, applicationContext)
        val isNewReplyExist = notificationDelegate.showNewReplyNotification(status, false)
        if (!isNewReplyExist) {
            if (TkConfig.debugMode.value) {
                eventLogDataStore.add(EventLog.create(id, EventLog.EventType.NoNewReply, "", 0, "", 0L))
            }
        } else {
            logger.dd("detect new reply")
            // 新リプライがあったことを関連インスタンスに通知
            NotificationStaticData.apply {
                sForceReloadReplyAfterNextDBLoad = true
                sReplyTopStatusId = status.id
                sReplyTopStatusLoadedTime = System.currentTimeMillis()
                saveReplyTopData(id, logger)
            }
            // EventBusで通知
            eventBus.emitNewReplyState(true)

            // ログ
            eventLogDataStore.add(EventLog.create(id, EventLog.EventType.NewReply, "", 1, "", 0L))
        }
    }

    /**
     * Either list is null when its notification type is disabled in notificationConfig or the API
     * returned null.
     */
    data class CheckResult (
        val replies: ResponseList<Status>? = null,
        val messages: ResponseList<DirectMessage>? = null
    )

    private suspend fun showNotifications(result: CheckResult?, context: Context) {
        /**
         * A null result makes both lists null, so both show methods return at once.
         */
        val resultReplies = result?.replies
        val resultMessages = result?.messages

        logger.dd("done: replies[${resultReplies?.size}] messages[${resultMessages?.size}]")

        val id = accountProvider.getMainAccountId()
        /**
         * Replies are handled before messages; both use the main account id fetched once above.
         */
        showNewReplyNotification(context, id, resultReplies)
        showNewMessageNotification(context, id, resultMessages)
    }

    /**
     * チェック開始
     */
    suspend fun startAsync() : Boolean = withContext(Dispatchers.Main) {
        logger.dd("start")

        try {
            // Created before the network call so that a switch of main account during the fetch is
            // detected afterwards.
            val accountChangeDetector = AccountChangeDetector(accountProvider)
            val result = Stats.useNetworkConnection {
                // Network work runs off the main thread; the CheckResult is returned to the Main
                // dispatcher.
                withContext(Dispatchers.Default) {
                    val twitter = Twitter4JUtil.getTwitterInstance(mAccountId)

                    logger.dd("start")
                    val replies =
                        if (notificationConfig.showReplyNotification) {
                        // リプライ
                        checkReplies(twitter)
                    } else {
                        null
                    }
                    val messages =
                        if (notificationConfig.showDmNotification) {
                        // DM
                        checkMessages(twitter)
                    } else {
                        null
                    }
                    CheckResult(replies, messages)
                }
            }

            logger.dd("done, start after logic")

            // After an account switch the fetched data belongs to the old account, so nothing is
            // shown and false is returned.
            if (accountChangeDetector.isAccountIdChanged) {
                return@withContext false
            }

            // Gives cancellation a chance before notifications; a CancellationException thrown
            // here falls into the Throwable catch and yields false.
            yield()

            showNotifications(result, context)
            return@withContext true // success
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            // デバッグモード時のみエラーをトースト表示する
            if (TkConfig.debugMode.value) {
                CoroutineUtil.showCommonTwitterErrorMessageToast(context, e)
            }
            return@withContext false
        }
    }
}
