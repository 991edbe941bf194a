/*
 * Checks the main account's Mastodon direct-message threads for new messages, then logs, notifies
 * and refreshes the UI for what it finds. startUpdateMessageWithNotifyAsync is the entry point. It
 * builds the target tabs and runs the delegate's scheduler, then reads the delegate's fetch
 * results and keeps, per account, the latest conversation not sent by that account itself. That
 * map in MessageUpdateResult is then shared, in order, by the event-log, notification and UI
 * steps. Other services pass through every branch without effect.
 */
package com.fennoria.periodic_job_impl

import android.content.Context
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_fediverse.MastodonNotificationDelegate
import com.fennoria.core_fediverse.util.headingText
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.domain_fediverse.getHumanReadableContent
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.EventLog
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain_fediverse.getDisplayNameOrAcct
import com.fennoria.periodic_job_api.MessageUpdateResult
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.lookupServiceType
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class MessageTabUpdater(
    private val context: Context,
    private val logger: MyLogger,
) : KoinComponent {
    /**
     * Injected with this updater's logger as a Koin parameter, so the data store logs through the
     * same logger.
     */
    private val eventLogDataStore: EventLogDataStore by inject { parametersOf(logger) }
    private val accountRepository: AccountRepository by inject()
    private val accountProvider: AccountProvider by inject()

    /**
     * Lazy, so the main account is read once on first use; if it changes later, this instance
     * keeps comparing against the first value.
     */
    private val mainAccountIdWIN: AccountIdWIN by lazy { accountProvider.mainAccountIdWIN }

    /**
     * One delegate per updater: its counters and result maps are filled by startScheduler and read
     * afterwards, so they must be read only after that call returns.
     */
    private val delegate = TabAutoUpdaterDelegate(context, logger)

    /**
     * Yields at most one DM-thread-list pane per account that equals the main account, and only
     * for Mastodon; with no such account the array is empty and the scheduler gets nothing to
     * fetch.
     */
    private fun getTargetMessageTabs(): Array<Pair<AccountIdWIN, PaneInfo>> {
        val accountList = accountRepository.accounts
        val result = mutableListOf<Pair<AccountIdWIN, PaneInfo>>()
        accountList.forEach { account ->
            val accountIdWIN = account.accountIdWIN
            if (accountIdWIN == mainAccountIdWIN) { // Select only those set as main accounts
                // The when lists every service type, so adding one to ServiceType forces a
                // decision here.
                when (account.serviceType) {
                    ServiceType.Mastodon -> {
                        result.add(
                            Pair(
                                accountIdWIN,
                                PaneInfoImpl(type = PaneType.MST_DM_THREAD_LIST)
                            )
                        )
                    }
                    ServiceType.Twitter -> Unit
                    ServiceType.Misskey -> Unit
                    ServiceType.Taittsuu -> Unit
                    ServiceType.Bluesky -> Unit
                }
            }
        }
        return result.toTypedArray()
    }

    /**
     * Writes one event log per account in the result map, with a non-null conversation counted as
     * a new message.
     */
    private fun saveEventLogs(result: MessageUpdateResult) {
        // Mastodon
        result.accountIdToLatestMstConversationMap.forEach {
            val accountIdWIN = it.key
            val latestConversation = it.value
            logger.dd { "accountId[$accountIdWIN], latestConversation[${latestConversation?.lastStatus?.getHumanReadableContent()}]" }
            saveMessageEventLog(accountIdWIN, latestConversation != null, result)
        }
    }

    private fun saveMessageEventLog(
        accountIdWIN: AccountIdWIN,
        isNewMessage: Boolean,
        result: MessageUpdateResult
    ) {
        // A new message is logged with count 1; the no-new-message entry, with count 0, is written
        // only in debug mode, so release builds record nothing for quiet accounts.
        if (isNewMessage) {
            eventLogDataStore.add(
                EventLog.create(
                    accountIdWIN.accountId,
                    EventLog.EventType.NewMessage,
                    "",
                    1,
                    "",
                    result.elapsed
                )
            )
        } else if (TkConfig.debugMode) {
            eventLogDataStore.add(
                EventLog.create(
                    accountIdWIN.accountId,
                    EventLog.EventType.NoNewMessage,
                    "",
                    0,
                    "",
                    result.elapsed
                )
            )
        }
    }

    /**
     * Builds a fresh notification delegate per account with a conversation and passes that
     * conversation's last status, which may be null.
     */
    private suspend fun showNotifications(result: MessageUpdateResult) {
        // Mastodon
        result.accountIdToLatestMstConversationMap.forEach {
            val accountIdWIN = it.key
            val latestConversation = it.value
            logger.dd { "accountId[$accountIdWIN], latestConversation[${latestConversation?.lastStatus?.getHumanReadableContent()}]" }
            if (latestConversation != null) {
                logger.dd { "new message toot![${latestConversation.id}][${latestConversation.lastStatus?.getHumanReadableContent()}]" }
                MastodonNotificationDelegate(
                    logger = logger,
                    context = context,
                ).showMastodonNewMessageNotification(accountIdWIN, latestConversation.lastStatus)
            }
        }
    }

    /**
     * Not a suspend function, so startScheduler runs on the caller's thread and elapsed covers the
     * whole fetch. Any Throwable is caught and turned into a null result, which the caller reports
     * as false.
     */
    private fun startUpdateMessagesAsync(): MessageUpdateResult? {
        logger.dd { "start" }

        try {
            // Example: start at 1000 ms and scheduler return at 1350 ms give elapsed 350, which is
            // stored in the result and in each event log.
            val startMillis = System.currentTimeMillis()
            val targetMessageTabs = getTargetMessageTabs()

            logger.dd { "target tabs: ${targetMessageTabs.size}: ${targetMessageTabs.joinToString { "[${it.first}:${it.second.type}]" }}" }
            delegate.startScheduler(targetMessageTabs)

            // 経過時間をセット
            val elapsed = System.currentTimeMillis() - startMillis

            // 更新結果を報告
            logger.dd { "Updated tabs = ${delegate.updatedTabCount}/${delegate.fetchedTabCount} (${elapsed}ms)" }

            // 更新結果
            val result = MessageUpdateResult(elapsed)

            // フェッチ結果から新着のある情報を抜き出しておく
            delegate.accountIdToFetchResults.forEach { (accountIdWIN, fetchResults) ->
                // 認証タイプ
                when (lookupServiceType(accountIdWIN, accountRepository)) {
                    // A null service type means the account was not found in the repository; such
                    // entries are skipped along with the other non-Mastodon services.
                    null, ServiceType.Bluesky, ServiceType.Taittsuu, ServiceType.Twitter -> Unit
                    // Mastodon
                    ServiceType.Mastodon -> {
                        // Looks up each fetched tab's latest conversation by tab id. If an account
                        // has several tabs with conversations, the last one visited overwrites the
                        // map entry.
                        fetchResults.forEach { fetchResult ->
                            val latestMstConversation = delegate.tabIdToLatestMstConversationMap[fetchResult.tabId]
                            if (latestMstConversation == null) {
                                logger.dd { "新着メッセージなし" }
                            } else {
                                // 自分がやった新着アクティビティの場合は除外する
                                if (latestMstConversation.lastStatus?.account?.id == accountIdWIN.accountId.rawValue) {
                                    logger.ii("自分からの送信メッセージなので除外する(${latestMstConversation.lastStatus?.headingText()})")
                                } else {
                                    logger.dd { "自分からの送信メッセージではないので通知対象とする(from: ${latestMstConversation.lastStatus?.account?.getDisplayNameOrAcct()})" }

                                    // マップに追加
                                    result.accountIdToLatestMstConversationMap[accountIdWIN] = latestMstConversation
                                }
                            }
                        }
                    }
                    ServiceType.Misskey -> Unit
                }
            }

            return result
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            // The error toast or dialog is shown only in debug mode; release builds only log the
            // failure.
            if (TkConfig.debugMode) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
        }
        return null
    }

    /**
     * The refresh goes through the delegate's event bus and does not use the account passed in.
     */
    private suspend fun updateAccountUI(accountIdWIN: AccountIdWIN) {
        delegate.updateActivityViaEventBus()
    }

    private suspend fun updateUI(result: MessageUpdateResult) {
        // Mastodon
        logger.dd { "update target: updatedAccounts(Mastodon)[${result.accountIdToLatestMstConversationMap.size}]" }
        result.accountIdToLatestMstConversationMap.forEach {
            val accountIdWIN = it.key
            val latestConversation = it.value

            // 認証タイプ
            when (lookupServiceType(accountIdWIN, accountRepository)) {
                null, ServiceType.Bluesky, ServiceType.Taittsuu, ServiceType.Twitter -> Unit
                ServiceType.Mastodon -> {
                    logger.dd { "accountId[$accountIdWIN], latestConversation[${latestConversation?.lastStatus?.getHumanReadableContent()}]" }

                    // Requires the entry to still be the main account, so one event-bus refresh
                    // fires per qualifying entry in the map.
                    if (latestConversation != null && accountIdWIN == mainAccountIdWIN) {
                        updateAccountUI(accountIdWIN)
                    }
                }
                ServiceType.Misskey -> Unit
            }
        }
    }

    suspend fun startUpdateMessageWithNotifyAsync(): Boolean {
        // A null from the fetch step ends the run with false, before any logging, notification or
        // UI work.
        val result = startUpdateMessagesAsync() ?: return false

        // スレッド結果をもとに終了状態を報告する
        logger.dd { "updateMessages: done[${result.elapsed}ms], conversationUpdatedAccounts[${result.accountIdToLatestMstConversationMap.size}]" }

        // 新着があればEventLogに記録する
        saveEventLogs(result)

        // 新着があれば通知する
        showNotifications(result)

        // UI更新
        updateUI(result)

        return true
    }
}
