/*
 * Checks for a new direct message and, when one is found, shows a notification and records that
 * state. startCheckMessagesAsync fetches messages through checkMessages on the IO dispatcher
 * inside Stats.useNetworkConnection. If the main account changed meanwhile, it drops the result;
 * otherwise it passes the list to showNewMessageNotification. That method examines only the first
 * message and skips it when it was sent from mAccountId. It then lets TwitterNotificationDelegate
 * decide whether the message is new, and if so saves the top message id and load time, emits the
 * new-message state and logs an event.
 */
package com.fennoria.periodic_job_impl

import android.content.Context
import com.fennoria.auth_api.AccountProvider
import com.fennoria.core.NotificationData
import com.fennoria.core.usecase.TwitterNotificationDelegate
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
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.DirectMessage
import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.Twitter

class NewMessageNotificationChecker(private val context: Context, private val logger: MyLogger): KoinComponent {
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val eventLogDataStore: EventLogDataStore by inject { parametersOf(logger) }
    private val accountProvider: AccountProvider by inject()
    private val eventBus: EventBus by inject()

    /**
     * Fixed account used both to build the Twitter instance and for the sent-from-me check,
     * separate from the main account read after the fetch.
     */
    private val mAccountId = AccountId.DEFAULT

    private suspend fun showNewMessageNotification(context: Context, accountId: AccountId, list: ResponseList<DirectMessage>?) {
        // Null or empty input means nothing to notify; the code takes element 0 as the newest
        // message.
        if (list == null || list.size < 1) {
            return
        }

        // 最新のメッセージを取得

        val directMessageData = list[0]

        // 自分からのDMは無視する
        if (Twitter4JUtil.isSentFromMe(context, mAccountId, directMessageData)) {
            return
        }

        // 通知
        val delegate = TwitterNotificationDelegate(logger, context)
        // A false result counts as no new message; only in debug mode is a NoNewMessage event
        // logged, with count 0.
        if (!delegate.showTwitterNewDMNotification(directMessageData, rawDataRepository)) {
            // no new message
            if (TkConfig.debugMode.value) {
                eventLogDataStore.add(EventLog.create(accountId, EventLog.EventType.NoNewMessage, "", 0, "", 0))
            }
            return
        }

        logger.dd("new dm!")

        // 最新の時刻データを保存
        val ndb = NotificationData.of(accountProvider.getMainAccountIdWIN(), logger)
        ndb.forceReloadDMAfterNextDBLoad = true
        ndb.dmTopDataId = directMessageData.id
        ndb.dmTopMessageLoadedTime = System.currentTimeMillis()
        ndb.saveDMTopData()

        // 新着ありの状態にする
        eventBus.emitNewMessageState(true)

        eventLogDataStore.add(EventLog.create(accountId, EventLog.EventType.NewMessage, "", 1, "", 0))
    }

    /**
     * 非同期でDM新着チェックを実行する
     *
     * @return true: コマンド送信済み, false: 未送信
     */
    suspend fun startCheckMessagesAsync(): Boolean {

        logger.dd("start")

        try {
            // アカウントが切り替わった場合は通知しない
            //   アカウント切替前に開始した通知チェックの通知タイミングで
            //   切替後の通知を出してしまわないようにするため
            val checker = AccountChangeDetector(accountProvider)

            val result = Stats.useNetworkConnection {
                withContext(Dispatchers.IO) {
                    val twitter = Twitter4JUtil.getTwitterInstance(mAccountId)
                    logger.dd("start")
                    checkMessages(twitter)
                }
            }
            logger.dd("done, start after logic")
            // The detector is created before the fetch, so a switch during the network call
            // discards the result rather than notifying for the new account.
            if (checker.isAccountIdChanged()) {
                return false
            }
            // アカウントチェック済み
            val accountId = accountProvider.getMainAccountId()
            showNewMessageNotification(context, accountId, result)
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            if (TkConfig.debugMode.value) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
            // Any throwable, including one from the notification step, yields false; debug mode
            // also shows the error to the user.
            return false
        }
        // True means the check completed, whether or not a notification appeared.
        return true
    }


    @Throws(Throwable::class)
    internal fun checkMessages(twitter: Twitter): ResponseList<DirectMessage>? {
        val start = System.currentTimeMillis()

        // DM取得
        val list: DirectMessageList? = twitter.getDirectMessages(1)
        logger.ddWithElapsedTime("[RequestProfile] twitter.getDirectMessages, [{elapsed}ms]", start)

        // Null is logged and returned; showNewMessageNotification then does nothing.
        if (list == null) {
            logger.ii("result is null")
            return null
        }
        return list
    }

}
