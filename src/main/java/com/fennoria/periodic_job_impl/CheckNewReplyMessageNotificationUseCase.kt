/*
 * Polls Twitter for the single newest mention and the single newest direct message, shows a
 * notification for each when allowed, and records what was notified in shared notification state.
 * startAsync runs both requests on Dispatchers.Default inside Stats.useNetworkConnection and packs
 * them into a CheckResult. If the account has not changed meanwhile, onPostExecuteWithContext
 * handles the reply first and then the DM. Every path through that method ends in onSuccessLogic,
 * but an exception or an account change skips it.
 */
package com.fennoria.periodic_job_impl

import android.content.Context
import android.content.pm.PackageManager

import com.fennoria.auth_api.AccountProvider
import com.fennoria.core.NotificationConfig
import com.fennoria.core.NotificationStaticData
import com.fennoria.core.usecase.NotificationUseCase
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.Stats
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import twitter4j.DirectMessage
import twitter4j.Paging
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter

class CheckNewReplyMessageNotificationUseCase(private val context: Context, private val onSuccessLogic: () -> Unit) : KoinComponent {
    private val rawDataRepository: RawDataRepository by inject()
    private val accountProvider: AccountProvider by inject()
    private val logger = MyLogger("")
    /**
     * Always AccountId.DEFAULT: it picks the Twitter instance and the sent-from-me check, while
     * saved top data goes under accountProvider.getMainAccountId() instead.
     */
    private val mAccountId: AccountId = AccountId.DEFAULT

    /**
     * Asks for a count of one, so at most the newest message comes back; a null result is logged
     * and returned as is.
     */
    internal fun checkMessages(twitter: Twitter): ResponseList<DirectMessage>? {
        val beginTimeTimeMs = System.currentTimeMillis()

        // 新着を1件だけ取得する
        val result = twitter.getDirectMessages(1)

        logger.ddWithElapsedTime("[RequestProfile] twitter.getDirectMessages, [{elapsed}ms]", beginTimeTimeMs)

        if (result == null) {
            logger.ii("result is null")
        }
        return result
    }

    /**
     * Paging.count = 1 limits the mentions timeline to the newest mention only.
     */
    internal fun checkReplies(twitter: Twitter): ResponseList<Status>? {
        val paging = Paging()
        paging.count = 1
        val beginTimeTimeMs = System.currentTimeMillis()
        val result = twitter.getMentionsTimeline(paging)

        logger.ddWithElapsedTime("[RequestProfile] twitter.getMentionsTimeline, [{elapsed}ms]", beginTimeTimeMs)

        if (result == null) {
            logger.ii("result is null")
        }
        return result
    }

    /**
     * On NameNotFoundException the error is logged and the given context is returned, so callers
     * always get a usable context.
     */
    private fun makeApplicationContext(context: Context): Context {
        var contextToUse: Context = context
        try {
            // 制限付きのパッケージコンテキストを生成する(失敗時は元のcontextを使う)
            contextToUse = context.createPackageContext(context.packageName, Context.CONTEXT_RESTRICTED)
        } catch (e: PackageManager.NameNotFoundException) {
            logger.e(e)
        }
        return contextToUse
    }

    private suspend fun onPostExecuteWithContext(result: CheckResult?, context: Context) {
        val replies = result?.replies
        val dm = result?.messages
        logger.dd("done: replies[${replies?.size}] messages[${dm?.size}]")

        // The reply branch never returns early, so the DM check below runs whatever happens to the
        // reply.
        run {
            if (replies != null && replies.size >= 1) {
                val status = replies[0]

                val contextForApi = makeApplicationContext(context)
                // Shared state changes only when the use case reports a notification was shown; on
                // false the previous top id and load time stay as they were.
                if (NotificationUseCase.showNewReplyNotification(context, contextForApi, status, false)) {
                    // 通知出したので反応は反映済みにする
                    logger.dd("new reply tweet![" + status.id + "][" + status.text + "]")

                    NotificationStaticData.sForceReloadReplyAfterNextDBLoad = true
                    NotificationStaticData.sReplyTopStatusId = status.id
                    NotificationStaticData.sReplyTopStatusLoadedTime = System.currentTimeMillis()
                    NotificationStaticData.saveReplyTopData(accountProvider.getMainAccountId(), logger)
                }
            }
        }

        // Null here covers both a disabled DM setting and a null API result, and an empty list is
        // treated the same.
        if (dm == null || dm.size < 1) {
            onSuccessLogic()
            return
        }

        val message = dm[0]

        // 自分から送った DM は通知しない
        if (Twitter4JUtil.isSentFromMe(context, mAccountId, message)) {
            onSuccessLogic()
            return
        }

        // 新着DM取得成功
        val contextForApi = makeApplicationContext(context)
        if (NotificationUseCase.showNewDMNotification(context, contextForApi, message, rawDataRepository)) {
            // 通知出したので反応は反映済みにする
            logger.dd("new dm!")

            NotificationStaticData.sForceReloadDMAfterNextDBLoad = true
            NotificationStaticData.sDMTopDataId = message.id
            NotificationStaticData.sDMTopMessageLoadedTime = System.currentTimeMillis()
            NotificationStaticData.saveDMTopData(accountProvider.getMainAccountId(), logger)
        }

        onSuccessLogic()
    }

    data class CheckResult(
        val replies: ResponseList<Status>? = null,
        val messages: ResponseList<DirectMessage>? = null,
    )

    suspend fun startAsync(): Unit = withContext(Dispatchers.Main) {
        logger.dd("start")
        try {
            // Created before the network call so that an account switch during the request can be
            // detected afterwards and the stale result dropped.
            val accountChangeDetector = AccountChangeDetector(accountProvider)

            val processResult = Stats.useNetworkConnection {
                withContext(Dispatchers.Default) {
                    val twitter = Twitter4JUtil.getTwitterInstance(mAccountId)

                    logger.dd("start")

                    val notificationConfig = NotificationConfig()

                    // Each check is skipped when its setting is off, leaving that field of
                    // CheckResult null.
                    val replies: ResponseList<Status>? = if (notificationConfig.showReplyNotification) {
                        checkReplies(twitter)
                    } else {
                        // 設定で無効化
                        null
                    }

                    val messages: ResponseList<DirectMessage>? = if (notificationConfig.showDmNotification) {
                        checkMessages(twitter)
                    } else {
                        // 設定で無効化
                        null
                    }

                    CheckResult(
                        replies = replies,
                        messages = messages
                    )
                }
            }

            logger.dd("done, start after logic")
            if (!accountChangeDetector.isAccountIdChanged()) {
                // Suspends once before touching notifications, giving a pending cancellation the
                // chance to stop the coroutine first.
                yield()
                onPostExecuteWithContext(processResult, context)
            }
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            if (TkConfig.debugMode.value) {
                CoroutineUtil.showCommonTwitterErrorMessageToast(context, e)
            }
        }
    }
}
