/*
 * Runs one automatic refresh pass over a set of account and tab pairs and collects what each tab
 * gained. startScheduler starts one coroutine per tab, with at most four in flight at once; each
 * runs doFetch, which calls fetchTab to load the tab's stored records, choose a fetcher by account
 * service type and pane type, merge new items into the list, and measure counts and timings.
 * Per-account results and errors, plus the newest item per tab, go into shared maps guarded by
 * synchronized blocks. After startScheduler returns, updateActivityViaEventBus reads those results
 * to mark changed tabs in AppCache and signal them on the event bus.
 */
package com.fennoria.periodic_job_impl

import android.content.Context
import android.util.Log
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.AppCache
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.core_fediverse.FediverseMakeNewPagerUseCase
import com.fennoria.core_fediverse.LastMastodonRequestDelegate
import com.fennoria.core_fediverse.LastMisskeyRequestDelegate
import com.fennoria.core_fediverse.MisskeyFetcherDirection
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MstConversationListData
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.core_tw.LastTwitterRequestDelegate
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.usecase.TwMakeNewPagerUseCase
import com.fennoria.core_tw.util.countExcludePinnedTweet
import com.fennoria.core_tw.util.hasPinnedTweet
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.AutoUpdaterErrorResult
import com.fennoria.domain.AutoUpdaterFetchResult
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.Stats
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TabId
import com.fennoria.domain_bsky.BsPager
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.lookupServiceType
import com.fennoria.shared_core.util.SearchUtil
import com.fennoria.timeline_repository.converter.TabRecordToListDataConverterImpl
import com.fennoria.timeline_repository.loader.TabRecordLoader
import com.fennoria.timeline_repository.repository_bsky.BlueskyNotificationRepository
import com.fennoria.timeline_repository.repository_bsky.BlueskySearchTimelineRepository
import com.fennoria.timeline_repository.repository_bsky.BlueskyTimelineRepository
import com.fennoria.timeline_repository.repository_fediverse.MastodonConversationRepository
import com.fennoria.timeline_repository.repository_fediverse.MastodonNotificationRepository
import com.fennoria.timeline_repository.repository_fediverse.MastodonSearchRepository
import com.fennoria.timeline_repository.repository_fediverse.MastodonTimelineRepository
import com.fennoria.timeline_repository.repository_fediverse.MisskeyNotificationRepository
import com.fennoria.timeline_repository.repository_fediverse.MisskeySearchRepository
import com.fennoria.timeline_repository.repository_fediverse.MisskeyTimelineRepository
import com.fennoria.timeline_repository.repository_tw.GraphQLTwitterRepository
import com.fennoria.timeline_repository.repository_tw.GraphQLTwitterSearchRepository
import com.fennoria.timeline_repository.repository_tw.GraphQLUserTweetsRepository
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mastodon4j.api.Range
import mastodon4j.api.entity.Conversation
import mastodon4j.api.entity.Notification
import misskey4j.entity.Note
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Paging
import twitter4j.Query
import twitter4j.Status
import java.util.LinkedList

/**
 * Holds the state of one refresh pass. The result maps and counters are only added to, never
 * cleared, so one instance covers one pass: startScheduler fills them, then
 * updateActivityViaEventBus reads them.
 */
@Suppress("unused")
class TabAutoUpdaterDelegate(
    internal val context: Context,
    internal val logger: MyLogger,
) : KoinComponent {

    /**
     * Koin builds the store with this instance's logger as a constructor parameter.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val accountRepository: AccountRepository by inject()
    internal val eventBus: EventBus by inject()

    /**
     * Scope on the Default dispatcher. It is handed to every repository that fetchTab creates and
     * is used to emit progress messages without blocking the scheduler loop.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)
    /**
     * Read from the repository once, on first use. Later changes to the account list are not seen
     * by this instance.
     */
    private val accounts: List<TPAccount> by lazy { accountRepository.accounts }
    /**
     * Screen names of all local accounts, built once from accounts. NotificationTargetChecker uses
     * the set to tell the user's own posts from others when counting notifiable items.
     */
    private val allMyScreenNameWIN: HashSet<ScreenNameWIN> by lazy {
        accounts.map { it.screenNameWIN }.toHashSet().also {
            logger.dd { "allMyScreenNameWIN: $it" }
        }
    }

    // 共有データ（CoroutineScopeに応じて同期化する）
    var fetchedTabCount = 0
    var updatedTabCount = 0
    /**
     * Each list holds one AutoUpdaterFetchResult per successful tab of that account. Entries are
     * added through addOrNewEntry so concurrent fetchers do not lose updates.
     */
    val accountIdToFetchResults = HashMap<AccountIdWIN, ArrayList<AutoUpdaterFetchResult>>()
    /**
     * These four maps are keyed by tab and store the item found at the head of the list after a
     * fetch that inserted at least one item. Each write locks the map itself.
     */
    val tabIdToLatestTweetMap = HashMap<TabId, Status>()
    val tabIdToLatestMstNotificationMap = HashMap<TabId, Notification>()
    val tabIdToLatestMstConversationMap = HashMap<TabId, Conversation>()
    val tabIdToLatestMkyNoteMap = HashMap<TabId, Note>()
    /**
     * Same layout as accountIdToFetchResults, but for failed tabs. A tab lands in exactly one of
     * the two maps.
     */
    val accountIdToErrorResults = HashMap<AccountIdWIN, ArrayList<AutoUpdaterErrorResult>>()

    /**
     * Appends value to the list under key, creating a one-element list on first use. Locking the
     * map covers both the lookup and the insert, so two fetchers for the same account cannot both
     * create a list and drop one value.
     */
    private fun <K, V> addOrNewEntry(hashMap: HashMap<K, ArrayList<V>>, key: K, value: V) {
        synchronized(hashMap) {
            if (hashMap.containsKey(key)) {
                hashMap[key]!!.add(value)
            } else {
                hashMap[key] = arrayListOf(value)
            }
        }
    }

    /**
     * タブを1つフェッチする
     */
    internal suspend fun doFetch(
        i: Int,
        win: AccountIdWIN,
        info: PaneInfo
    ) {
        // The human-readable tab title is used as the label in logs, results and error records.
        val target = info.getDefaultPageTitle(context)
        val startTimeForFetcher = System.currentTimeMillis()
        // Every Throwable from fetchTab is caught and turned into an error result rather than
        // thrown. This keeps one failing tab from failing the whole awaitAll in startScheduler.
        try {
            logger.dd { "[fetcher#$i] start: [$target][$win]" }
            // フェッチ処理
            val fetchResult = fetchTab(win, info, target)
            logger.dd { "[fetcher#$i] fetched[${fetchResult.insertedCount}]: [$target][$win]" }

            // 件数チェック
            synchronized(this) {
                // A tab counts as updated only when at least one new item was inserted. It counts
                // as fetched whenever fetchTab returned.
                if (fetchResult.insertedCount >= 1) {
                    updatedTabCount++
                }
                fetchedTabCount++
            }

            // 正常結果
            addOrNewEntry(accountIdToFetchResults, win, fetchResult)
        } catch (e: Throwable) {
            // エラー時結果
            logger.e(e)
            // Time from the start of doFetch until the failure, so it includes any DB load and
            // network time spent before the exception.
            val elapsedTime = System.currentTimeMillis() - startTimeForFetcher
            var errorMessage = e.message ?: ""
            // Long messages are cut to keep the stored result small. For example, a 2500-character
            // message becomes its first 2000 characters plus "...", 2003 in total.
            if (errorMessage.length > 2000) {
                errorMessage = errorMessage.substring(0, 2000) + "..."
            }
            addOrNewEntry(
                accountIdToErrorResults,
                win,
                AutoUpdaterErrorResult(
                    accountIdWIN = win,
                    target = target,
                    errorMessage = errorMessage,
                    error = Log.getStackTraceString(e),
                    elapsedTime = elapsedTime
                )
            )
        }
    }

    /**
     * Fetches one tab end to end and returns its counts and timings. It loads stored records into
     * listData, passes that same list to a service fetcher that merges new items into it, then
     * compares counts before and after to find how many items were inserted. Fails through error()
     * when the tab key or service type is missing or the pane type is not supported.
     */
    private suspend fun fetchTab(
        accountIdWIN: AccountIdWIN,
        paneInfo: PaneInfo,
        target: String
    ): AutoUpdaterFetchResult {
        val startTimeOfFetchTab = System.currentTimeMillis()

        // DBからのローディング
        val tabKey = paneInfo.tabKey ?: error("TabKey is null [$target]")
        // Looks up the numeric id for this account and tab key, creating it if absent. Every map
        // and result below is keyed by this id.
        val tabId = tabDataStore.getTabIdOrCreate(accountIdWIN, tabKey)
        val tabRecordsFromDB = TabRecordLoader(logger).loadTabRecords(paneInfo, tabId)
        logger.ddWithElapsedTime("[${target}][$accountIdWIN]: tabId=${tabId}, list=${tabRecordsFromDB.size}, elapsed[{elapsed}ms]", startTimeOfFetchTab)

        // TabRecord -> ListData
        // （TOP投稿の比較に使用）
        val listData = LinkedList<ListData>()
        val cachedOriginalIds = HashSet<String>()
        // Fills listData with list items built from the DB records. The fetchers below read this
        // list to build their pagers and merge into it, so it must be filled before any request.
        TabRecordToListDataConverterImpl().convert(tabRecordsFromDB, listData, cachedOriginalIds, AnyStatusMap())
        val elapsedTimeOfDBLoadAndPrepare = System.currentTimeMillis() - startTimeOfFetchTab
        // Baseline count taken before the network request. The pinned tweet is excluded so it does
        // not count as new content.
        val prevStatusCount = listData.countExcludePinnedTweet()

        val serviceType = accountIdWIN.lookupServiceType(accountRepository)

        // ネットワーク通信
        val startTimeForRequest = System.currentTimeMillis()
        // No service type is found when the account cannot be resolved. Throwing here makes
        // doFetch record an error for the tab.
        if (serviceType == null) {
            logger.ee("アカウント種別不明(削除直後か？")
            error("アカウント種別不明($accountIdWIN)")
        }

        // Set in every branch of the when below that does not throw, so it is definitely assigned
        // after the when. Each delegate is put in auto-update mode before use and afterwards
        // supplies the request, merge and save timings.
        val requestDelegate: LastRequestDelegate
        val mergeResult: MergeResult<*> = when (serviceType) {
            ServiceType.Twitter -> {
                requestDelegate = LastTwitterRequestDelegate(logger)
                    .also { it.autoUpdateMode = true }
                // Each branch wraps its fetch in Stats.useNetworkConnection and returns that
                // fetch's MergeResult.
                Stats.useNetworkConnection {
                    fetchTwitterTab(paneInfo, listData, accountIdWIN, target, requestDelegate)
                }
            }
            ServiceType.Mastodon -> {
                requestDelegate = LastMastodonRequestDelegate(logger)
                    .also { it.autoUpdateMode = true }
                Stats.useNetworkConnection {
                    fetchMastodonTab(paneInfo, listData, accountIdWIN, target, requestDelegate)
                }
            }
            ServiceType.Misskey -> {
                requestDelegate = LastMisskeyRequestDelegate(logger)
                    .also { it.autoUpdateMode = true }
                Stats.useNetworkConnection {
                    fetchMisskeyTab(paneInfo, listData, accountIdWIN, target, requestDelegate)
                }
            }
            ServiceType.Bluesky -> {
                requestDelegate = LastBlueskyRequestDelegate(logger)
                    .also { it.autoUpdateMode = true }
                Stats.useNetworkConnection {
                    fetchBlueskyTab(paneInfo, listData, accountIdWIN, target, requestDelegate)
                }
            }
            ServiceType.Taittsuu -> {
                error("Taittsuu is not supported")
            }
        }
        // Wall-clock time around the whole service fetch, including merging and saving.
        val walkTimeOfRequest = System.currentTimeMillis() - startTimeForRequest

        val elapsedTimeOfRequest = requestDelegate.getElapsedTimeOfLastRequest()
            ?: 0L // 例外がなければ計測できているはず
        val elapsedTimeOfMerge = requestDelegate.elapsedTimeOfMerge
        val elapsedTimeOfSaveTabRecords = requestDelegate.elapsedTimeOfSaveTabRecords
        val elapsedTimeOfSaveRawData = requestDelegate.elapsedTimeOfSaveRawData
        // Time not covered by the delegate's own measures. For example, a walk time of 900 ms with
        // 500 ms request, 150 ms tab-record save, 50 ms raw-data save and 100 ms merge gives 100
        // ms of overhead.
        val elapsedTimeOfOverhead =
            walkTimeOfRequest - elapsedTimeOfRequest - elapsedTimeOfSaveTabRecords - elapsedTimeOfSaveRawData - elapsedTimeOfMerge

        logger.ii(TkUtil.dalvikHeapInfoString() + ": $target")

        // 取得数
        val currentStatusCount = listData.countExcludePinnedTweet()
        // Net growth of the list, floored at zero. For example, 10 items before and 13 after gives
        // 3; a list that shrank from 10 to 8 gives 0 instead of -2.
        val insertedCount = (currentStatusCount - prevStatusCount).coerceAtLeast(0)

        // 最後の取得Status
        if (insertedCount >= 1) {
            @Suppress("NestedBlockDepth")
            when (val data = listData[if (listData.hasPinnedTweet()) 1 else 0]) {
                is StatusListData ->
                    data.status?.let { synchronized(tabIdToLatestTweetMap) { tabIdToLatestTweetMap[tabId] = it } }
                is MstNotificationListData ->
                    data.notification?.let { synchronized(tabIdToLatestMstNotificationMap) { tabIdToLatestMstNotificationMap[tabId] = it } }
                is MstConversationListData ->
                    data.conversation?.let { synchronized(tabIdToLatestMstConversationMap) { tabIdToLatestMstConversationMap[tabId] = it } }
                is MkyNoteListData ->
                    data.note?.let { synchronized(tabIdToLatestMkyNoteMap) { tabIdToLatestMkyNoteMap[tabId] = it } }
                is BsStatusListData ->
                    Unit
                is BsNotificationListData ->
                    Unit
            }
        }

        // 新規通知対象件数
        @Suppress("IfThenToElvis")
        val notifiableBsPostsCount = if (insertedCount >= 1) {
            when (serviceType) {
                ServiceType.Twitter -> {
                    NotificationTargetChecker(logger, target, allMyScreenNameWIN)
                        .getNotifiableTweetsCount(
                            listData,
                            accountIdWIN,
                            insertedCount,
                            paneInfo.param.retweetDisabled
                        )
                }
                ServiceType.Mastodon -> {
                    NotificationTargetChecker(logger, target, allMyScreenNameWIN)
                        .getNotifiableTootsCount(
                            listData,
                            accountIdWIN,
                            insertedCount,
                            paneInfo.param.retweetDisabled
                        )
                }
                ServiceType.Misskey -> {
                    NotificationTargetChecker(logger, target, allMyScreenNameWIN)
                        .getNotifiableNotesCount(
                            listData,
                            accountIdWIN,
                            insertedCount,
                            paneInfo.param.retweetDisabled,
                            paneInfo.param.excludeChannelNotes
                        )
                }
                ServiceType.Bluesky -> {
                    NotificationTargetChecker(logger, target, allMyScreenNameWIN)
                        .getNotifiableBsPostsCount(
                            listData,
                            accountIdWIN,
                            insertedCount,
                            paneInfo.param.retweetDisabled
                        )
                }
                ServiceType.Taittsuu -> {
                    error("Taittsuu is not supported")
                }
            }
        } else {
            0
        }
        logger.dd { "通知対象件数: $notifiableBsPostsCount/$insertedCount [$target][$accountIdWIN], tabId[$tabId]" }


        // Empty when the delegate recorded no rate limit for the last request.
        val rateLimitString = requestDelegate.lastRateLimit?.getRemainingAPIPerLimit() ?: ""
        val elapsedTimeOfFetchTab = System.currentTimeMillis() - startTimeOfFetchTab

        logger.dd {
            "[$target][$accountIdWIN]: 取得結果: inserted[$insertedCount], fetch[${mergeResult.newTweetCount}]," +
                    " RateLimit[$rateLimitString]," +
                    " DBロード時間[${elapsedTimeOfDBLoadAndPrepare}ms]," +
                    " 通信時間[${elapsedTimeOfRequest}ms]," +
                    " マージ時間[${elapsedTimeOfMerge}ms]," +
                    " 待ち時間[${elapsedTimeOfOverhead}ms]," +
                    " タブデータ保存時間[${elapsedTimeOfSaveTabRecords}ms]," +
                    " RawData保存時間[${elapsedTimeOfSaveRawData}ms]," +
                    " Total[${elapsedTimeOfFetchTab}ms]"
        }

        // fetchStartedAt is the epoch-millisecond start of this method. preloadTime covers the DB
        // load and conversion only.
        return AutoUpdaterFetchResult(
            accountIdWIN = accountIdWIN,
            title = target,
            tabId = tabId,
            insertedCount = insertedCount,
            notifiableTweetsCount = notifiableBsPostsCount,
            rateLimit = rateLimitString,
            preloadTime = elapsedTimeOfDBLoadAndPrepare,
            fetchTime = elapsedTimeOfRequest,
            mergeTime = elapsedTimeOfMerge,
            waitTime = elapsedTimeOfOverhead,
            saveTabRecordsTime = elapsedTimeOfSaveTabRecords,
            saveRawDataTime = elapsedTimeOfSaveRawData,
            elapsedTime = elapsedTimeOfFetchTab,
            fetchStartedAt = startTimeOfFetchTab
        )
    }

    /**
     * Picks the Twitter repository for the pane type and returns its merge result. Home, list and
     * reply panes, and user-tweet panes, build a pager from the current listData. Search panes
     * need a non-null searchName; a null one, or any other pane type, throws.
     */
    private suspend fun fetchTwitterTab(
        paneInfo: PaneInfo,
        listData: LinkedList<ListData>,
        accountIdWIN: AccountIdWIN,
        target: String,
        requestDelegate: LastTwitterRequestDelegate,
    ): MergeResult<*> {
        logger.dd { "target[$target], paneType[${paneInfo.type}]" }
        return when (paneInfo.type) {
            PaneType.TW_HOME_TIMELINE,
            PaneType.TW_LIST,
            PaneType.TW_REPLY -> {
                // The pager is derived from the items already in listData, so it must be built
                // after the DB load in fetchTab.
                val paging: Paging = TwMakeNewPagerUseCase(logger)
                    .makeNewPager(paneInfo, listData, accountIdWIN.accountId)
                GraphQLTwitterRepository(logger, requestDelegate, coroutineScope).fetchAsync(
                    paneInfo,
                    paging,
                    accountIdWIN.accountId,
                    listData
                )
            }
            PaneType.TW_USER_TWEET -> {
                val paging: Paging = TwMakeNewPagerUseCase(logger)
                    .makeNewPager(paneInfo, listData, accountIdWIN.accountId)
                // This fetchAsync returns a pair; only its first element is the merge result used
                // here.
                GraphQLUserTweetsRepository(logger, requestDelegate, coroutineScope).fetchAsync(
                    paneInfo,
                    paging,
                    accountIdWIN.accountId,
                    listData
                ).first
            }
            PaneType.TW_SEARCH -> {
                // The stored search name is turned into the real query text by SearchUtil, and the
                // page size is set from the configured tweet count.
                val pagingQuery = paneInfo.param.searchName?.let {
                    Query(SearchUtil.makeRealQueryText(it))
                        .also { q -> q.count = TPConfig(logger).tweetGetCount }
                } ?: error("invalid search keyword (null) [$target]")
                GraphQLTwitterSearchRepository(logger, requestDelegate, coroutineScope).fetchAsync(
                    paneInfo,
                    accountIdWIN.accountId,
                    pagingQuery,
                    listData,
                    false
                )
            }
            else -> {
                error("invalid pane type [${paneInfo.type}], [$target]")
            }
        }
    }

    /**
     * Routes a Mastodon pane to its repository: notifications and replies, the four timeline
     * kinds, DM thread list, or search. Every non-search branch builds its pager from the current
     * listData. Unsupported pane types throw.
     */
    private suspend fun fetchMastodonTab(
        paneInfo: PaneInfo,
        listData: LinkedList<ListData>,
        accountIdWIN: AccountIdWIN,
        target: String,
        requestDelegate: LastMastodonRequestDelegate,
    ): MergeResult<*> {
        return when (paneInfo.type) {
            PaneType.MST_NOTIFICATIONS,
            PaneType.MST_REPLY -> {
                val mstPager = FediverseMakeNewPagerUseCase(logger).makeNewPagerForMastodon(
                    paneInfo,
                    listData,
                    accountIdWIN
                )
                MastodonNotificationRepository(
                    logger,
                    requestDelegate,
                    coroutineScope
                ).fetchAsync(paneInfo, mstPager, accountIdWIN, listData)
            }
            PaneType.MST_LOCAL_TIMELINE,
            PaneType.MST_USER_TOOTS,
            PaneType.MST_LIST,
            PaneType.MST_HOME_TIMELINE -> {
                val mstPager = FediverseMakeNewPagerUseCase(logger).makeNewPagerForMastodon(
                    paneInfo,
                    listData,
                    accountIdWIN
                )
                MastodonTimelineRepository(
                    logger,
                    requestDelegate,
                    coroutineScope,
                    context
                ).fetchAsync(paneInfo, mstPager, accountIdWIN, listData)
            }
            PaneType.MST_DM_THREAD_LIST -> {
                val mstPager = FediverseMakeNewPagerUseCase(logger).makeNewPagerForMastodon(
                    paneInfo,
                    listData,
                    accountIdWIN
                )
                MastodonConversationRepository(
                    logger,
                    requestDelegate,
                    coroutineScope
                ).fetchAsync(paneInfo, mstPager, accountIdWIN, listData)
            }
            PaneType.MST_SEARCH -> {
                val query = paneInfo.param.searchName
                // Both null and empty keywords throw. After this check the compiler treats query
                // as a non-null String for the call below.
                if (query.isNullOrEmpty()) {
                    error("invalid search keyword: $query ($target)")
                }
                // Search uses a fixed limit from the configured tweet count instead of a pager
                // built from listData.
                val pagingQuery = Range(limit = TPConfig(logger).tweetGetCount)
                MastodonSearchRepository(
                    logger,
                    requestDelegate,
                    coroutineScope,
                    context
                ).fetchAsync(paneInfo, accountIdWIN, query, pagingQuery, listData)
            }
            else -> {
                error("invalid pane type [${paneInfo.type}], [$target]")
            }
        }
    }

    /**
     * Routes a Misskey pane to its repository. Timeline-like panes (home, reply, local, user
     * notes, list, channel, antenna and clip) share one repository, and notifications and search
     * each have their own. Every pager is built from listData with MisskeyFetcherDirection.Auto.
     * Unsupported pane types throw.
     */
    private suspend fun fetchMisskeyTab(
        paneInfo: PaneInfo,
        listData: LinkedList<ListData>,
        accountIdWIN: AccountIdWIN,
        target: String,
        requestDelegate: LastMisskeyRequestDelegate,
    ): MergeResult<*> {
        return when (paneInfo.type) {
            PaneType.MKY_HOME_TIMELINE,
            PaneType.MKY_REPLY,
            PaneType.MKY_LOCAL_TIMELINE,
            PaneType.MKY_USER_NOTES,
            PaneType.MKY_LIST,
            PaneType.MKY_CHANNEL,
            PaneType.MKY_ANTENNA,
            PaneType.MKY_CLIP -> {
                val mkyPager = FediverseMakeNewPagerUseCase(logger).makeNewPagerForMisskey(
                    paneInfo,
                    listData,
                    accountIdWIN,
                    MisskeyFetcherDirection.Auto
                )
                MisskeyTimelineRepository(
                    logger,
                    requestDelegate,
                    coroutineScope,
                ).fetchAsync(paneInfo, mkyPager, accountIdWIN, listData, context)
            }
            PaneType.MKY_NOTIFICATIONS -> {
                val mkyPager = FediverseMakeNewPagerUseCase(logger).makeNewPagerForMisskey(
                    paneInfo,
                    listData,
                    accountIdWIN,
                    MisskeyFetcherDirection.Auto
                )
                MisskeyNotificationRepository(logger, requestDelegate, coroutineScope).fetchAsync(
                    paneInfo,
                    mkyPager,
                    accountIdWIN,
                    listData
                )
            }
            PaneType.MKY_SEARCH -> {
                val query = paneInfo.param.searchName
                // Null or empty keywords throw before any pager is built.
                if (query.isNullOrEmpty()) {
                    error("invalid search keyword: $query ($target)")
                }
                val mkyPager = FediverseMakeNewPagerUseCase(logger).makeNewPagerForMisskey(
                    paneInfo,
                    listData,
                    accountIdWIN,
                    MisskeyFetcherDirection.Auto
                )
                MisskeySearchRepository(logger, requestDelegate, coroutineScope).fetchAsync(
                    paneInfo,
                    accountIdWIN,
                    query,
                    mkyPager,
                    listData,
                    context
                )
            }
            else -> {
                error("invalid pane type [${paneInfo.type}], [$target]")
            }
        }
    }

    /**
     * Routes a Bluesky pane to its repository. Unlike the other services, the pager here is not
     * built from listData: every branch creates a new BsPager with the configured tweet count and
     * null as its second argument.
     */
    private suspend fun fetchBlueskyTab(
        paneInfo: PaneInfo,
        listData: LinkedList<ListData>,
        accountIdWIN: AccountIdWIN,
        target: String,
        requestDelegate: LastBlueskyRequestDelegate
    ): MergeResult<*> {
        return when (paneInfo.type) {
            PaneType.BS_HOME_TIMELINE,
            PaneType.BS_USER_POSTS,
            PaneType.BS_LIST,
            PaneType.BS_FEED -> {
                val bsPager = BsPager(TPConfig(logger).tweetGetCount, null)
                BlueskyTimelineRepository(
                    logger,
                    requestDelegate,
                    coroutineScope,
                    context
                ).fetchAsync(paneInfo, bsPager, accountIdWIN, listData)
            }
            PaneType.BS_NOTIFICATIONS -> {
                val bsPager = BsPager(TPConfig(logger).tweetGetCount, null)
                BlueskyNotificationRepository(
                    logger,
                    requestDelegate,
                    coroutineScope,
                    context
                ).fetchAsync(paneInfo, bsPager, accountIdWIN, listData)
            }
            PaneType.BS_SEARCH -> {
                val searchName = paneInfo.param.searchName
                // Null or empty keywords throw. After this check searchName is non-null for the
                // call below.
                if (searchName.isNullOrEmpty()) {
                    error("invalid search keyword: $searchName ($target)")
                }
                val bsPager = BsPager(TPConfig(logger).tweetGetCount, null)
                BlueskySearchTimelineRepository(
                    logger,
                    requestDelegate,
                    coroutineScope,
                    context,
                ).fetchAsync(searchName, paneInfo, bsPager, accountIdWIN, listData)
            }
            else -> {
                error("invalid pane type [${paneInfo.type}], [$target]")
            }
        }
    }

    /**
     * Collects the labels of the jobs still in the queue and emits them as the current auto-update
     * progress. Jobs with no label are skipped. The emit runs in its own coroutine on
     * coroutineScope, so the scheduler loop does not wait for it.
     */
    private fun sendAutoUpdateMessage(queue: ArrayList<Deferred<Unit>>, jobToTargetMap: HashMap<Deferred<Unit>, String>) {
        val actives = ArrayList<String>()
        queue.forEach { job ->
            val msg = jobToTargetMap[job]
            if (msg != null) {
                actives.add(msg)
            }
        }

        coroutineScope.launch {
            eventBus.emitAutoUpdateMessage(actives)
        }
    }

    /**
     * Fetches all given tabs and blocks the calling thread until every fetch has finished. Tabs
     * are started in array order, with a 20 ms pause between starts and at most four fetches in
     * flight. Results end up in the shared maps and counters for updateActivityViaEventBus to
     * read.
     */
    fun startScheduler(targetTabsPair: Array<Pair<AccountIdWIN, PaneInfo>>) {
        runBlocking(Dispatchers.IO) {
            logger.dd { "start for tabs[${targetTabsPair.size}]" }

            val startTime = System.currentTimeMillis()

            // Deferreds that have been started but not yet seen as finished. Its size is what the
            // throttle limits.
            val jobQueue = ArrayList<Deferred<Unit>>()
            // 起動したフェッチャーの通し番号
            var fetcherCount = 0
            val throttle = 4
            // Maps each job to an "@name:title" label used in progress messages. Entries are never
            // removed, but sendAutoUpdateMessage looks up only the jobs still queued.
            val jobToTargetMap = HashMap<Deferred<Unit>, String>()

            // スケジュール処理
            val unprocessedTabPairs = ArrayList<Pair<AccountIdWIN, PaneInfo>>()
            unprocessedTabPairs.addAll(targetTabsPair)

            while (unprocessedTabPairs.isNotEmpty()) {
                val unprocessedTabPairsHead = unprocessedTabPairs.first()
                val accountIdWin = unprocessedTabPairsHead.first
                val paneInfo = unprocessedTabPairsHead.second
                // Takes the head of the list so tabs are started in the order given.
                unprocessedTabPairs.removeAt(0)

                // Started on this runBlocking scope, so the final awaitAll and runBlocking itself
                // wait for it. doFetch handles its own failures, so the Deferred completes
                // normally.
                val coroutine = async {
                    doFetch(fetcherCount++, accountIdWin, paneInfo)
                }
                jobQueue.add(coroutine)

                val account = accounts.find { it.accountIdWIN == accountIdWin }
                val userName = "@" + account?.screenNameWIN?.stripTwTaiBsInstance
                val target = userName + ":" + paneInfo.getDefaultPageTitle(context)
                jobToTargetMap[coroutine] = target

                delay(20L)

                // 最大接続数チェック
                while (jobQueue.size >= throttle) {
                    logger.dd { "awake, checking... ($throttle/${jobQueue.size})" }

                    // 終了したジョブをキューから外す
                    for (i in jobQueue.indices.reversed()) {
                        if (!jobQueue[i].isActive) {
                            logger.dd { "* $i が終了しているのでキューから外す" }
                            jobQueue.removeAt(i)
                        }
                    }
                    sendAutoUpdateMessage(jobQueue, jobToTargetMap)
                    delay(20L)
                }
            }
            // Waits for the jobs still queued after the last start. Some may already be complete,
            // and awaitAll returns at once for those.
            if (jobQueue.isNotEmpty()) {
                jobQueue.awaitAll()
                logger.ddWithElapsedTime("await done: {elapsed}ms", startTime)
            }
        }
    }

    /**
     * Adds the id of every tab that gained at least one item to the shared AppCache set, then
     * emits a tab-updated event. It reads accountIdToFetchResults, so it only sees results after
     * startScheduler has returned. Tabs that failed or gained nothing are not added, and ids
     * already in the set stay there.
     */
    suspend fun updateActivityViaEventBus() {
        val prevUpdatedTabIdCount = AppCache.sUpdatedTabIdsFromAutoUpdater.size
        accountIdToFetchResults.forEach { (_, autoUpdaterFetchResults) ->
            val addedTabIdsFromWorker = autoUpdaterFetchResults
                .filter { 1 <= it.insertedCount }
            // The AppCache set is shared beyond this class, so each batch of adds locks it.
            synchronized(AppCache.sUpdatedTabIdsFromAutoUpdater) {
                for (autoUpdaterFetchResult in addedTabIdsFromWorker) {
                    AppCache.sUpdatedTabIdsFromAutoUpdater.add(autoUpdaterFetchResult.tabId)
                }
            }
        }
        logger.dd { "リロードが必要なタブ一覧: $prevUpdatedTabIdCount -> ${AppCache.sUpdatedTabIdsFromAutoUpdater.size} : ${AppCache.sUpdatedTabIdsFromAutoUpdater.joinToString(",")}" }
        // Emitted even when no tab id was added in this pass.
        eventBus.emitTabUpdated()
    }
}
