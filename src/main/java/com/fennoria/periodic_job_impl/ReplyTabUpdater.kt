/*
 * Refreshes the reply tab of the main account and reports what arrived. startUpdateRepliesAsync
 * picks the reply pane for the main account's service and hands those tabs to
 * TabAutoUpdaterDelegate. It then copies the delegate's per-tab latest items into a
 * ReplyUpdateResult keyed by account. startUpdateRepliesWithNotifyAsync adds the follow-up work in
 * a fixed order: it saves event logs, then shows notifications, then updates the UI. That order
 * runs only when the fetch returned a result. The delegate lives as long as this updater, so the
 * counters and maps it holds carry over from one run to the next.
 */
package com.fennoria.periodic_job_impl

import android.content.Context

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.NotificationData
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_fediverse.MastodonNotificationDelegate
import com.fennoria.core.usecase.MisskeyNotificationDelegate
import com.fennoria.core.usecase.TwitterNotificationDelegate
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.EventLog
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain_fediverse.getHumanReadableContent
import com.fennoria.periodic_job_api.ReplyTabUpdaterInterface
import com.fennoria.periodic_job_api.ReplyUpdateResult
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.util.lookupServiceType
import com.fennoria.shared_core.util.CoroutineUtil

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * Runs reply refreshes in the background. Its collaborators come from Koin, and the context and
 * logger passed in are shared with the delegate.
 */
class ReplyTabUpdater(
    private val context: Context,
    private val logger: MyLogger
) : KoinComponent, ReplyTabUpdaterInterface {

    /**
     * The data store is created with this updater's logger as its injection parameter.
     */
    private val eventLogDataStore: EventLogDataStore by inject { parametersOf(logger) }
    private val accountRepository: AccountRepository by inject()
    private val accountProvider: AccountProvider by inject()
    private val eventBus: EventBus by inject()

    /**
     * Read from accountProvider on first use and then fixed for the life of this instance, so a
     * later change of main account is not seen here.
     */
    private val mainAccountIdWIN: AccountIdWIN by lazy {
        accountProvider.mainAccountIdWIN
    }

    /**
     * Holds the fetch results, tab counters and per-tab latest-item maps that
     * startUpdateRepliesAsync reads after startScheduler returns.
     */
    private val delegate = TabAutoUpdaterDelegate(context, logger)

    /**
     * Builds one (account, reply pane) pair for each account equal to the main account; every
     * other account is skipped. Twitter maps to TW_REPLY, Mastodon to MST_REPLY and Misskey to
     * MKY_REPLY. Taittsuu and Bluesky add nothing, so the array can be empty.
     */
    private fun getTargetReplyTabs(): Array<Pair<AccountIdWIN, PaneInfo>> {
        val accounts = accountRepository.accounts
        val replyTabs = arrayListOf<Pair<AccountIdWIN, PaneInfo>>()
        accounts.forEach {
            val accountIdWIN = it.accountIdWIN
            if (accountIdWIN == mainAccountIdWIN) {
                when (it.serviceType) {
                    ServiceType.Twitter -> {
                        replyTabs.add(Pair(accountIdWIN, PaneInfoImpl(PaneType.TW_REPLY)))
                    }
                    ServiceType.Mastodon -> {
                        replyTabs.add(Pair(accountIdWIN, PaneInfoImpl(PaneType.MST_REPLY)))
                    }
                    ServiceType.Misskey -> {
                        replyTabs.add(Pair(accountIdWIN, PaneInfoImpl(PaneType.MKY_REPLY)))
                    }
                    ServiceType.Taittsuu,
                    ServiceType.Bluesky,
                    -> {
                        // ignore
                    }
                }
            }
        }
        return replyTabs.toTypedArray()
    }

    /**
     * Writes one event log per entry in each of the three result maps; a null latest item means
     * that account had nothing new.
     */
    private fun saveEventLogs(result: ReplyUpdateResult) {
        // イベントログの保存
        result.accountIdToLatestTweetMap.forEach { (accountIdWIN, latestTweet) ->
            logger.dd { "accountId[$accountIdWIN], latestTweet[${latestTweet?.text}]" }
            val hasNewContents = (latestTweet != null)
            saveReplyEventLog(accountIdWIN, hasNewContents, result)
        }
        result.accountIdToLatestMstNotificationMap.forEach { (accountIdWIN, latestNotification) ->
            logger.dd { "accountId[$accountIdWIN], latestNotification[${latestNotification?.status?.getHumanReadableContent()}]" }
            val hasNewContents = (latestNotification != null)
            saveReplyEventLog(accountIdWIN, hasNewContents, result)
        }
        result.accountIdToLatestMkyNoteMap.forEach { (accountIdWIN, latestNote) ->
            logger.dd { "accountId[$accountIdWIN], latestNote[${latestNote?.getHumanReadableContent()}]" }
            val hasNewContents = (latestNote != null)
            saveReplyEventLog(accountIdWIN, hasNewContents, result)
        }
    }

    private fun saveReplyEventLog(
        accountIdWIN: AccountIdWIN,
        hasNewContents: Boolean,
        result: ReplyUpdateResult
    ) {
        // A new reply is logged with count 1. A "no new reply" entry, with count 0, is written
        // only in debug mode. Both carry the run's elapsed time.
        if (hasNewContents) {
            // リプライあり
            eventLogDataStore.add(
                EventLog.create(
                    accountIdWIN.accountId,
                    EventLog.EventType.NewReply,
                    "",
                    1,
                    "",
                    result.elapsed
                )
            )
        } else {
            // リプライなし
            if (TkConfig.debugMode) {
                // リプライなしのログはデバッグ時だけ保存
                eventLogDataStore.add(
                    EventLog.create(
                        accountIdWIN.accountId,
                        EventLog.EventType.NoNewReply,
                        "",
                        0,
                        "",
                        result.elapsed
                    )
                )
            }
        }
    }

    /**
     * Shows a notification only for entries whose latest item is non-null, creating a new
     * service-specific notification delegate for each one. For Mastodon, the notification's status
     * is passed on rather than the notification itself.
     */
    private suspend fun showNotifications(result: ReplyUpdateResult) {
        result.accountIdToLatestTweetMap.forEach { (accountIdWIN, latestTweet) ->
            logger.dd { "accountId[$accountIdWIN], latestTweet[${latestTweet?.text}]" }
            if (latestTweet != null) {
                logger.dd { "new reply tweet![${latestTweet.id}][${latestTweet.text}]" }
                TwitterNotificationDelegate(logger, context).showTwitterNewReplyNotification(accountIdWIN.accountId, latestTweet, false)
            }
        }
        result.accountIdToLatestMstNotificationMap.forEach { (accountIdWIN, latestNotification) ->
            logger.dd { "accountId[$accountIdWIN], latestNotification[${latestNotification?.status?.getHumanReadableContent()}]" }
            if (latestNotification != null) {
                logger.dd { "new reply toot![${latestNotification.id}][${latestNotification.status?.getHumanReadableContent()}]" }
                MastodonNotificationDelegate(logger, context).showMastodonNewReplyNotification(accountIdWIN, latestNotification.status, false)
            }
        }
        result.accountIdToLatestMkyNoteMap.forEach { (accountIdWIN, latestNote) ->
            logger.dd { "accountId[$accountIdWIN], latestNote[${latestNote?.getHumanReadableContent()}]" }
            if (latestNote != null) {
                logger.dd { "new reply note![${latestNote.id}][${latestNote.getHumanReadableContent()}]" }
                MisskeyNotificationDelegate(logger, context).showMisskeyNewReplyNotification(accountIdWIN, latestNote, false)
            }
        }
    }

    /**
     * Stores the current time as the reply top loaded time and saves it, then emits the new-reply
     * state and asks the delegate to refresh the activity. The save comes before the UI signal.
     */
    private suspend fun updateAccountUI(accountIdWIN: AccountIdWIN) {
        // リプライの最新取得時刻を保存
        val notificationData = NotificationData.of(accountIdWIN, logger)
        notificationData.replyTopStatusLoadedTime = System.currentTimeMillis()
        notificationData.saveReplyTopData()
        // UIに反映させる
        eventBus.emitNewReplyState(true)
        delegate.updateActivityViaEventBus()
    }

    /**
     * Refreshes the UI only for the main account, only when its latest item is non-null, and only
     * when the account's service type from accountRepository matches the map being walked. For
     * example, a main-account Mastodon entry with a notification triggers updateAccountUI once,
     * while the same entry with null, or for a non-main account, does nothing.
     */
    private suspend fun updateUI(result: ReplyUpdateResult) {
        logger.dd {
            "update target: updatedAccounts[" +
                "Twitter=${result.accountIdToLatestTweetMap.size}, " +
                "Mastodon=${result.accountIdToLatestMstNotificationMap.size}," +
                "Misskey=${result.accountIdToLatestMkyNoteMap.size}]"
        }
        result.accountIdToLatestTweetMap.forEach { (accountIdWIN, latestTweet) ->
            if (accountIdWIN.lookupServiceType(accountRepository) != ServiceType.Twitter) {
                // Skips entries whose account is now missing or is registered under another
                // service.
                return@forEach
            }
            logger.dd { "accountId[$accountIdWIN], latestTweet[${latestTweet?.text}]" }
            if (latestTweet != null) {
                if (accountIdWIN == mainAccountIdWIN) {
                    updateAccountUI(accountIdWIN)
                }
            }
        }
        result.accountIdToLatestMstNotificationMap.forEach { (accountIdWIN, latestNotification) ->
            if (accountIdWIN.lookupServiceType(accountRepository) != ServiceType.Mastodon) {
                return@forEach
            }
            logger.dd { "accountId[$accountIdWIN], latestNotification[${latestNotification?.status?.getHumanReadableContent()}]" }
            if (latestNotification != null) {
                // UIに反映させる
                if (accountIdWIN == mainAccountIdWIN) {
                    updateAccountUI(accountIdWIN)
                }
            }
        }
        result.accountIdToLatestMkyNoteMap.forEach { (accountIdWIN, latestNote) ->
            if (accountIdWIN.lookupServiceType(accountRepository) != ServiceType.Misskey) {
                return@forEach
            }
            logger.dd { "accountId[$accountIdWIN], latestNote[${latestNote?.getHumanReadableContent()}]" }
            if (latestNote != null) {
                // UIに反映させる
                if (accountIdWIN == mainAccountIdWIN) {
                    updateAccountUI(accountIdWIN)
                }
            }
        }
    }

    /**
     * Runs one synchronous refresh and returns its result. Any Throwable thrown along the way is
     * caught below, and the method then returns null.
     */
    override fun startUpdateRepliesAsync(): ReplyUpdateResult? {
        logger.dd { "start" }
        try {
            // 開始時刻を保存
            val startMsec = System.currentTimeMillis()

            // 対象リストの作成
            val replyTabArray = getTargetReplyTabs()
            logger.dd {
                "target tabs: ${replyTabArray.size}: " +
                    replyTabArray.joinToString {
                        "[${it.first}:${it.second.type}]"
                    }
            }

            // リプライタブの情報取得
            delegate.startScheduler(replyTabArray)

            // Covers target building plus the whole scheduler run.
            val elapsed = System.currentTimeMillis() - startMsec
            logger.dd { "Updated tabs = ${delegate.updatedTabCount}/${delegate.fetchedTabCount} (${elapsed}ms)" }

            // 結果を保持するための構造を生成し、delegateから取得した値をマッピング
            val result = ReplyUpdateResult(elapsed)
            // Each fetch result of an account overwrites that account's map entry, so the last tab
            // wins. With results for tabs t1 then t2 on account A, the entry for A ends up as the
            // latest item of t2. It can be null if the delegate's map has no entry for that tab
            // id.
            delegate.accountIdToFetchResults.forEach { (accountIdWIN, autoUpdaterFetchResults) ->
                when (accountIdWIN.lookupServiceType(accountRepository)) {
                    ServiceType.Twitter -> {
                        autoUpdaterFetchResults.forEach {
                            result.accountIdToLatestTweetMap[accountIdWIN] = delegate
                                .tabIdToLatestTweetMap[it.tabId]
                        }
                    }

                    ServiceType.Mastodon -> {
                        autoUpdaterFetchResults.forEach {
                            result.accountIdToLatestMstNotificationMap[accountIdWIN] = delegate
                                .tabIdToLatestMstNotificationMap[it.tabId]
                        }
                    }

                    // Throwing here lands in the catch below, so the whole run returns null rather
                    // than a partial result.
                    ServiceType.Taittsuu -> throw IllegalStateException("Taittsuu is not supported")

                    ServiceType.Misskey -> {
                        autoUpdaterFetchResults.forEach {
                            result.accountIdToLatestMkyNoteMap[accountIdWIN] = delegate
                                .tabIdToLatestMkyNoteMap[it.tabId]
                        }
                    }

                    ServiceType.Bluesky -> throw IllegalStateException("Bluesky is not supported")

                    // Accounts that are no longer in the repository are dropped from the result.
                    null -> Unit
                }
            }

            return result
        } catch (e: Throwable) {
            // The error is always logged; the toast or dialog is shown only in debug mode.
            logger.ee("catch")
            logger.ee(e)
            // 共通的な未キャッチ例外処理
            if (TkConfig.debugMode) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
        }
        return null // 途中で例外が発生した場合はnullを返す
    }

    /**
     * Returns false when the fetch failed, with no logs, notifications or UI changes. Otherwise it
     * returns true after all three steps run.
     */
    suspend fun startUpdateRepliesWithNotifyAsync(): Boolean {
        val result = startUpdateRepliesAsync()
        if (result == null) {
            // 例外キャッチしたのでfalse
            return false
        }
        logger.dd { "updateReplies: done[${result.elapsed}ms], " +
            "updatedAccounts[" +
            "Twitter=${result.accountIdToLatestTweetMap.size}, " +
            "Mastodon=${result.accountIdToLatestMstNotificationMap.size}, " +
            "Misskey=${result.accountIdToLatestMkyNoteMap.size}]" }

        // Event logs are written for every map entry, including null ones, before any notification
        // or UI change.
        saveEventLogs(result)

        // Notifications cover every account in the result, while updateUI below touches only the
        // main account.
        showNotifications(result)

        updateUI(result)
        return true
    }
}
