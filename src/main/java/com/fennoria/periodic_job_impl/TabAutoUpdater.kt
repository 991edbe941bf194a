/*
 * Runs one pass of the periodic tab refresh: it gathers every auto-update tab from each account's
 * deck, has TabAutoUpdaterDelegate fetch them, then writes event logs, shows new-post
 * notifications and signals open screens. startAsync fixes the order of these steps. saveEventLogs
 * and showNotifications only read the delegate's accountIdToFetchResults and
 * accountIdToErrorResults maps, so they have data only after startScheduler has run. Each stage
 * also pushes a progress string to the EventBus. The Boolean result is whether the delegate's
 * updatedTabCount reached at least one.
 */
package com.fennoria.periodic_job_impl

import android.content.Context
import android.graphics.drawable.Drawable
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.DeckFactory
import com.fennoria.core.NotificationConfig
import com.fennoria.core.event_log.EventLogAdapterUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.AutoUpdaterFetchResult
import com.fennoria.domain.EventLog
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TabId
import com.fennoria.public_resource.R
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.shortTitle
import com.fennoria.shared_core.usecase.NotificationDelegate
import com.fennoria.shared_core.util.AccountLoader
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TabAutoUpdaterUtil
import com.fennoria.shared_core.util.accountAliasOrScreenName
import com.fennoria.shared_core.util.lookupServiceType
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import kotlin.coroutines.cancellation.CancellationException

class TabAutoUpdater(
    private val context: Context,
    private val logger: MyLogger
) : KoinComponent {
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val eventLogDataStore: EventLogDataStore by inject { parametersOf(logger) }
    private val accountRepository: AccountRepository by inject()
    /**
     * Created once per TabAutoUpdater and shared by every step of startAsync; it carries the fetch
     * results and counters that the later steps read.
     */
    private val delegate = TabAutoUpdaterDelegate(context, logger)
    private val eventBus: EventBus by inject()

    /**
     * Loads each account's deck through DeckFactory and keeps panes that have useAutoUpdate set
     * and a supported type. Each pane is resolved to the account it actually targets and mapped to
     * a TabId, and the resulting (account, pane) pairs come back in account order, then pane
     * order.
     */
    private fun getAutoUpdateTargetTabs(): Array<Pair<AccountIdWIN, PaneInfo>> {
        val accounts = accountRepository.accounts
        logger.dd { "accounts: ${accounts.size}" }

        val autoUpdateTargetTabInfoSet = mutableListOf<Pair<AccountIdWIN, PaneInfo>>()
        // Duplicates are removed by TabId alone. For example, if two accounts' decks both hold a
        // pane resolving to the same account and tab key, getTabIdOrCreate returns the same id and
        // only the first pane is kept.
        val accountIdTabIdSet = mutableSetOf<TabId>()

        accounts.forEach { account ->
            val paneInfoList = DeckFactory(logger).load(account.accountIdWIN).value

            // 表示対象のアカウントで、かつ自動更新対象のタブのみ取得
            paneInfoList
                .filter { it.useAutoUpdate }
                .filter { it.type.isAutoUpdateSupportedType() }
                .map {
                    // タブIDの単位は Account なのに注意
                    val targetAccountIdWIN = it.getActualAccountIdWIN(account.accountIdWIN)
                    val tabKey = it.tabKey
                    // A pane without a tabKey is logged and skipped. return@map only ends this
                    // lambda, and the list built by map is discarded, so map is used purely for
                    // these side effects.
                    if (tabKey == null) {
                        logger.ee("tabKey is null. accountId=$targetAccountIdWIN, ${it.toString(this.context)}")
                        return@map
                    }
                    // Collecting targets can write to the tab store, because a missing id is
                    // created here.
                    val tabId = tabDataStore.getTabIdOrCreate(targetAccountIdWIN, tabKey)
                    if (accountIdTabIdSet.contains(tabId)) {
                        logger.ii("skip. already added. accountId=$targetAccountIdWIN, tabId=$tabId")
                        return@map
                    }
                    logger.dd { "add: accountId[$targetAccountIdWIN], tabId[$tabId], ${it.toString(this.context)}" }
                    accountIdTabIdSet.add(tabId)
                    autoUpdateTargetTabInfoSet.add(Pair(targetAccountIdWIN, it))
                }
        }

        return autoUpdateTargetTabInfoSet.toTypedArray()
    }

    // 受信メッセージ保存処理
    private suspend fun saveEventLogs(elapsed: Long) {
        // 成功したタブはログを残す
        delegate.accountIdToFetchResults.forEach { (accountIdWIN, results) ->
            val hasNewMessageArrayList = mutableListOf<AutoUpdaterFetchResult>()
            val hasNotNewMessageArrayList = mutableListOf<AutoUpdaterFetchResult>()
            results.forEach { resultItem ->
                if (resultItem.insertedCount == 0) {
                    hasNotNewMessageArrayList.add(resultItem)
                } else {
                    hasNewMessageArrayList.add(resultItem)
                }
            }
            // An account missing from the repository is skipped entirely, so neither its new-items
            // log nor its no-new log is written.
            val account = accountRepository.getAccountByAccountId(accountIdWIN) ?: return@forEach
            val serviceType = account.serviceType
            if (hasNewMessageArrayList.isNotEmpty()) {
                val newCount = hasNewMessageArrayList.sumOf { m -> m.insertedCount }
                val eventLog = EventLog.create(
                    accountId = accountIdWIN.accountId,
                    type = when (serviceType) {
                        ServiceType.Twitter -> EventLog.EventType.NewTweets
                        ServiceType.Mastodon -> EventLog.EventType.NewTootsOrNotes
                        ServiceType.Misskey -> EventLog.EventType.NewTootsOrNotes
                        // error throws IllegalStateException. It lands in startAsync's Throwable
                        // catch, which ends the run before the remaining logs, notifications and
                        // screen updates.
                        ServiceType.Taittsuu -> error("Taittsuu is not supported")
                        ServiceType.Bluesky -> EventLog.EventType.NewBsPosts
                    },
                    message = TabAutoUpdaterUtil.fetchResultsToJsonArray(hasNewMessageArrayList).toString(),
                    messageCount = newCount,
                    target = "",
                    periodicJobExecutionTimeMSec = elapsed,
                )
                eventLogDataStore.add(eventLog)

                // set to screen
                if (this.eventBus.getAutoUpdateMessageEventCount() >= 1) {
                    eventBus.sendAutoUpdateMessage("---- Account: ${account.accountAliasOrScreenName}")
                    val message = EventLogAdapterUtil.typeToMessage(eventLog.type, eventLog.message, context).toString()
                    eventBus.sendAutoUpdateMessage(message)
                }
            }
            if (hasNotNewMessageArrayList.isNotEmpty()) {
                // Zero-insert runs leave a trace only in debug mode, with messageCount fixed at 0.
                if (TkConfig.debugMode) {
                    val eventLog = EventLog.create(
                        accountId = accountIdWIN.accountId,
                        type = when (serviceType) {
                            ServiceType.Twitter -> EventLog.EventType.NoNewTweets
                            ServiceType.Mastodon -> EventLog.EventType.NoNewTootsOrNotes
                            ServiceType.Misskey -> EventLog.EventType.NoNewTootsOrNotes
                            ServiceType.Taittsuu -> error("Taittsuu is not supported")
                            ServiceType.Bluesky -> EventLog.EventType.NoNewBsPosts
                        },
                        message = TabAutoUpdaterUtil.fetchResultsToJsonArray(hasNotNewMessageArrayList).toString(),
                        messageCount = 0,
                        target = "",
                        periodicJobExecutionTimeMSec = elapsed,
                    )
                    eventLogDataStore.add(eventLog)

                    // set to screen
                    if (this.eventBus.getAutoUpdateMessageEventCount() >= 1) {
                        eventBus.sendAutoUpdateMessage("---- Account: ${account.accountAliasOrScreenName}")
                        val message = EventLogAdapterUtil.typeToMessage(eventLog.type, eventLog.message, context).toString()
                        eventBus.sendAutoUpdateMessage(message)
                    }
                }
            }
        }

        // 失敗したタブもログを残す
        delegate.accountIdToErrorResults.forEach { (accountIdWIN, results) ->

            val eventLog = EventLog.create(
                accountId = accountIdWIN.accountId,
                type = when (accountIdWIN.lookupServiceType(accountRepository)) {
                    ServiceType.Twitter -> EventLog.EventType.NewTweetsFailed
                    ServiceType.Mastodon -> EventLog.EventType.NewTootsOrNotesFailed
                    ServiceType.Misskey -> EventLog.EventType.NewTootsOrNotesFailed
                    ServiceType.Taittsuu -> error("Taittsuu is not supported")
                    ServiceType.Bluesky -> EventLog.EventType.NewBsPostsFailed
                    null -> EventLog.EventType.NewTweetsFailed
                },
                message = TabAutoUpdaterUtil.errorResultsToJsonArray(results).toString(),
                messageCount = 0,
                target = "",
                periodicJobExecutionTimeMSec = elapsed,
            )
            eventLogDataStore.add(eventLog)
        }
    }

    /**
     * Loads all accounts, then shows at most one new-post notification per account in the fetch
     * results. Results are filtered by their notifiable count, and each account's rounded icon is
     * attached when the account is found.
     */
    private suspend fun showNotifications() {
        val accountLoader = AccountLoader(logger, null)
        val accountInfo = accountLoader.loadAsync(serviceTypes = ServiceType.All)
        val (accounts) = accountInfo
        logger.dd { "account loaded[${accounts.size}]" }

        val accountIdToDrawableMap = HashMap<AccountIdWIN, Drawable?>(accounts.size)
        val twitter = Twitter4JUtil.getTwitterInstance()
        // Without a Twitter4J instance the method returns before any notification is shown,
        // whatever the accounts' service types.
        if (twitter == null) {
            logger.ee("invalid twitter instance")
            return
        }
        val notificationDelegate = NotificationDelegate(logger, context)
        delegate.accountIdToFetchResults.forEach {
            val accountIdWIN = it.key
            if (!accountIdToDrawableMap.containsKey(accountIdWIN)) {
                // If the account is not among the loaded accounts, no icon entry is stored, and
                // the notification is shown with a null icon.
                accounts.find { a -> a.accountIdWIN == accountIdWIN }?.let { account ->
                    // アカウントアイコン取得、Drawableにして保持、アカウント単位でキャッシュする
                    val accountIcon = notificationDelegate.loadAccountIconDrawableWithRoundedAsync(account)
                    accountIdToDrawableMap[accountIdWIN] = accountIcon
                }
            }
            val accountIcon = accountIdToDrawableMap[accountIdWIN]
            val results = it.value

            val filteredResults = mutableListOf<AutoUpdaterFetchResult>()
            results.forEach { result ->
                if (result.notifiableTweetsCount < 1) { // 通知対象の新着のみ通知
                    logger.dd { "新着が全て通知対象外なので通知しない[${result.shortTitle}][$accountIdWIN][${result.tabId}]" }
                } else {
                    filteredResults.add(result)
                }
            }
            // If every result for the account was filtered out, no notification is shown for that
            // account.
            if (filteredResults.isNotEmpty()) {
                logger.dd { "通知表示: アカウント[$accountIdWIN], results[${filteredResults.size}]" }
                notificationDelegate.showNewPostNotification(accountIdWIN, filteredResults, accountIcon)
            }
        }
    }

    /**
     * Drives one full run: collect targets, fetch them, save logs, then notify when enabled and
     * signal screens. It returns true only when updatedTabCount is at least one. Any failure other
     * than cancellation is logged, and the method returns false.
     */
    suspend fun startAsync(
        notificationConfig: NotificationConfig,
    ): Boolean {
        logger.dd { "start" }
        try {
            // elapsed is taken right after startScheduler returns, so it covers target collection
            // and fetching but not saving or notifying. The same value is stored in every event
            // log of this run.
            val start = System.currentTimeMillis()

            // 対象タブの収集開始を通知
            eventBus.sendAutoUpdateMessage(context.getString(R.string.periodic_update_worker_gathering_target_tabs))

            // 対象アカウントのタブのみ取得
            val result = getAutoUpdateTargetTabs()
            logger.dd { "target tabs: ${result.size}" }
            logger.dd {
                "target tabs: \n" + result.joinToString("\n") {
                    val tabPane = it.second
                    "[${it.first}:${tabPane.toString(context)}]"
                }
            }

            // 対象アカウントのタブでイベントログ毎、まとめて取得
            eventBus.sendAutoUpdateMessage(context.getString(R.string.periodic_update_worker_updating_tabs))
            delegate.startScheduler(result)
            val elapsed = System.currentTimeMillis() - start
            logger.dd { "Updated tabs = ${delegate.updatedTabCount}/${delegate.fetchedTabCount} (${elapsed}ms)" }

            // メッセージ保存処理
            eventBus.sendAutoUpdateMessage(context.getString(R.string.periodic_update_worker_saving_event_logs))
            saveEventLogs(elapsed)

            // 新着通知処理
            if (notificationConfig.showNewTweetNotification) {
                // Notifications need both the user setting and at least one updated tab. Otherwise
                // showNotifications is never called.
                if (delegate.updatedTabCount >= 1) {
                    // 設定＋新着あり時のみ、通知
                    eventBus.sendAutoUpdateMessage(context.getString(R.string.periodic_update_worker_set_notifications))
                    showNotifications()
                }
            }

            // 表示しているActivityに通知
            if (delegate.updatedTabCount >= 1) {
                delegate.updateActivityViaEventBus()
            }

            return delegate.updatedTabCount >= 1
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other error is logged. In debug mode it is also shown to the user, and the
            // method then returns false.
            logger.ee("catch")
            logger.ee(e)
            if (TkConfig.debugMode) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
        }
        return false
    }
}
