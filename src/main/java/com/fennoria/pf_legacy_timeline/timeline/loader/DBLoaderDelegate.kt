package com.fennoria.pf_legacy_timeline.timeline.loader

import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.TabRecordToListDataConverter
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.RestorePositionDetector
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl
import com.fennoria.shared_core.util.AccountChangeDetector
import java.util.ArrayList
import java.util.concurrent.CancellationException
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * The steps a RecyclerView timeline's DB loader (Twitter, Mastodon, Misskey) shares: one load at a
 * time (dbLoadState), the tab's records turned into rows, the raw JSON of the rows around the
 * unread position, and the scroll position put back where the user left it.
 */
class DBLoaderDelegate(
    private val viewModel: LegacyTimelineFragmentViewModelImpl,
    private val mainActivityViewModel: MainActivityViewModelImpl,
    private val f: PagerFragmentImpl,
) : KoinComponent {
    private val logger = f.logger
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val mPaneInfo = f.paneInfo

    /**
     * The row to show first: the tab's saved unread position, or a row a loader picked.
     */
    var mUnreadDataId: DataId? = null

    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val tabRecordToListDataConverter: TabRecordToListDataConverter by inject()
    private lateinit var accountChangeDetector: AccountChangeDetector

    /**
     * Runs loader once the delay for the initial load is over; a loader that returns true marks
     * the DB load done. A second execute while one runs does nothing.
     */
    suspend fun execute(loader: suspend () -> Boolean) {
        logger.dd { "preparing..., job: ${f.jobStatus}" }

        // 多重実行防止
        if (!viewModel.dbLoadState.setRunning()) {
            logger.ww("多重実行防止のため終了")
            return
        }

        try {
            // Created at the start of each execute, so restoreDBLoadStateIfAccountIdChanged
            // compares against the account this load began with.
            accountChangeDetector = AccountChangeDetector(f.accountProvider)

            initialDelay()

            // When the loader returns false, dbLoadState is not set to done.
            if (!loader()) return
            viewModel.dbLoadState.setDone()
            logger.dd { "終了" }
        } catch (e: CancellationException) {
            logger.ww("cancellation detected: current state=${viewModel.dbLoadState}")
        }
    }

    private suspend fun initialDelay() {
        logger.dd { "delaying..." }
        delay(300)
        logger.dd { "start" }
    }

    /**
     * Runs the DB work off the main thread, with the toolbar's loading state; a cancelled load
     * puts the state back to NotYet so that it can be started again.
     */
    suspend fun <T> load(loader: suspend () -> T): T {
        val result = FragmentCoroutineUtil.dbLoading(
            pagerFragmentViewModel,
            onCancel = {
                logger.dd { "キャンセルされたので再実行用に NotYet に戻しておく" }
                viewModel.dbLoadState.setNotYet()
            },
        ) {
            withContext(Dispatchers.Default) {
                logger.dd { "start, dbLoadState[${viewModel.dbLoadState}]" }
                pagerFragmentViewModel.delayForInitialDBLoad(mainActivityViewModel)
                loader()
            }
        }

        logger.dd { "elapsed[${pagerFragmentViewModel.elapsedSecSinceLastLoaded}sec]" }
        return result
    }

    fun loadUnreadDataId(tabId: TabId) {
        val did = tabDataStore.getUnreadDataIdAsString(tabId)
        mUnreadDataId = if (did.isEmpty() || did == "-1") null else DataId(did)
        logger.dd { "loaded unread did: mUnreadDataId[$mUnreadDataId] tabId[$tabId]" }
    }

    /**
     * Loads the raw JSON of the 20 rows from 10 before the unread position (from the top when
     * there is none), handing each to storeLogic.
     */
    suspend fun loadRawRecords(
        tabRecords: List<TabRecord>,
        storedDataCount: Int,
        rowType: RowType,
        storeLogic: (did: String, json: String) -> Unit,
    ) {
        val startIndex = getLoadStartIndex(tabRecords, storedDataCount, mUnreadDataId?.did)
        logger.dd { "load start cursor[$startIndex]" }

        yield()

        loadRawRecordsAfterIndex(tabRecords, startIndex, 20, rowType, storeLogic)
    }

    /**
     * Loads the raw JSON of up to scanCount rows from startIndex.
     */
    fun loadRawRecordsAfterIndex(
        tabRecords: List<TabRecord>,
        startIndex: Int,
        scanCount: Int,
        rowType: RowType,
        storeLogic: (did: String, json: String) -> Unit,
    ) {
        val ids = ArrayList<String>()
        for (index in startIndex until minOf(tabRecords.size, startIndex + scanCount)) {
            ids.add(tabRecords[index].did.did)
        }
        if (ids.isEmpty()) {
            return
        }
        val t0 = System.currentTimeMillis()
        val count = rawDataRepository.loadRawJsonList(rowType, ids, storeLogic)
        logger.ddWithElapsedTime("raw_data, loaded raw data[${mPaneInfo.tabKey}] [${count}items] elapsed[{elapsed}ms]", t0)
    }

    /**
     * The index 10 rows before the unread row among the first storedDataCount, or 0.
     */
    private fun getLoadStartIndex(tabRecords: List<TabRecord>, storedDataCount: Int, unreadDid: String?): Int {
        if (unreadDid.isNullOrEmpty()) {
            return 0
        }
        for (i in 0 until minOf(storedDataCount, tabRecords.size)) {
            if (tabRecords[i].did.did == unreadDid) {
                return (i - 10).coerceAtLeast(0)
            }
        }
        return 0
    }

    /**
     * Appends the rows of the records to the timeline, then its footer (the pager to older
     * posts, or on a search the button to the official app) and the spacer, and redraws.
     */
    fun reflectToTimeline(tabRecords: List<TabRecord>, anyStatusMap: AnyStatusMap) {
        val startTime = System.currentTimeMillis()
        tabRecordToListDataConverter.convert(
            tabRecords,
            viewModel.mStatusList,
            viewModel.mLoadedIdSet,
            anyStatusMap
        )
        logger.ddWithElapsedTime("TabRecords to ListData: {elapsed}ms [${tabRecords.size}objects] list[${viewModel.statusListSize}]", startTime)

        // ListData 後処理
        when (f.paneType) {
            PaneType.TW_SEARCH -> {
                // 検索の場合は続きを検索するボタンがなければ追加
                val needsAddFinishedButton = viewModel.statusListSize == 0 ||
                        viewModel.mStatusList.last.type != ListData.Type.TW_SEARCH_NEXT_QUERY
                if (needsAddFinishedButton) {
                    // 公式アプリで開くボタンを追加
                    viewModel.statusListOperator.add(
                        FunctionButtonListData(FunctionButtonListData.FunctionButtonType.OPEN_OFFICIAL_APP)
                    )
                }
            }
            else -> {
                // フッター追加: DBロード時は保存しているAPIのpagerから復元を試みる
                if (!mPaneInfo.isTokenPager()) {
                    viewModel.statusListOperator.recreateLastPager()
                }
            }
        }
        // The spacer is added after any footer, so it is always the last item.
        viewModel.statusListOperator.addDummySpacer()

        viewModel.notifyListDataChanged()
    }

    /**
     * Replaces the timeline with the records (an auto update stored newer ones), keeping each
     * row's read state and the scroll position; rows that were not shown before come in unread.
     */
    fun reflectToTimelineWithReplaceKeepPosition(
        tabRecords: List<TabRecord>?,
        anyStatusMap: AnyStatusMap,
        f: PagerFragmentImpl,
    ) {
        if (tabRecords.isNullOrEmpty()) {
            logger.ww("DBがないので処理不要(自動更新からのDBロードなので本来はあり得ないルート)")
            return
        }

        // スクロール情報取得
        val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
        logger.dd { "getScrollInfo[$scrollInfo]" }

        // 読み込み済みstatusのread状態をIDごとに取得しておく
        val readStatusMap = viewModel.mStatusList.associate { it.id to it.readStatus }

        logger.dd { "▼自動更新からのDBロードなのでクリアして置き換える" }
        viewModel.statusListOperator.clear()

        reflectToTimeline(tabRecords, anyStatusMap)

        // read状態の引き継ぎ
        for (data in viewModel.mStatusList) {
            val readStatus = readStatusMap[data.id]
            if (readStatus != null) {
                data.readStatus = readStatus
            } else if (data.type == ListData.Type.TW_STATUS ||
                data.type == ListData.Type.MST_STATUS ||
                data.type == ListData.Type.MKY_NOTE
            ) {
                // IDが一致しない投稿は未読にする
                data.readStatus = ListData.ReadStatus.Unread
            }
        }

        // スクロール位置を維持する
        f.mRecyclerViewPresenter.restoreScrollPos(f.activity, scrollInfo)
        logger.dd { "restored scroll pos" }
    }

    /**
     * @return true when the account was switched during the load, whose rows are then dropped
     * (the state goes back to NotYet, so that the load runs again)
     */
    fun restoreDBLoadStateIfAccountIdChanged(): Boolean {
        if (accountChangeDetector.isAccountIdChanged()) {
            logger.dd { "再実行用にステータスを戻す dbLoadState[${viewModel.dbLoadState}]" }
            viewModel.dbLoadState.setNotYet()
            return true
        }
        return false
    }

    /**
     * Scrolls to where the user was: the row last shown in this session, else the tab's saved
     * unread position.
     */
    fun restoreInitialPosition() {
        logger.dd { "mLastRecyclerViewDataId[${viewModel.mLastRecyclerViewDataId}], mUnreadDataId[$mUnreadDataId]" }
        // The last viewed item takes precedence over the unread id stored for the tab.
        viewModel.mLastRecyclerViewDataId?.let {
            mUnreadDataId = it
        }

        val unreadDataId = mUnreadDataId ?: return
        logger.dd { "初期位置復帰 did=$unreadDataId" }

        // 初期位置を保存
        viewModel.setLastRecyclerViewPos(unreadDataId.did, viewModel.mLastRecyclerViewY)

        restoreInitialPositionIn()
    }

    fun restoreInitialPositionFromDB() {
        // Without a tab id there is nothing to restore, so this does nothing.
        val tabId = pagerFragmentViewModel.tabIdOrCreate ?: return
        loadUnreadDataId(tabId)
        restoreInitialPositionIn()
    }

    /**
     * Scrolls the unread row to just below the top, counts the rows above it as unread and
     * reports that count.
     */
    private fun restoreInitialPositionIn() {
        // mSwipeRefreshLayout がなければ RecyclerView 生成前なので復帰できない
        f.mSwipeRefreshLayout ?: run {
            logger.ww("RecyclerView生成前のためスクロール位置復帰不可")
            return
        }
        val unreadDataId = mUnreadDataId ?: return

        val list = viewModel.mStatusList
        val pos = RestorePositionDetector.findRestorePosition(list, unreadDataId.did, logger)
        if (pos >= 0) {
            logger.dd { "DBロード後のスクロール位置復帰 pos[$pos] did[$unreadDataId]" }
            // The item is placed 38dp below the top edge, not flush with it.
            val offset = TkUtil.dipToPixel(f.activity, 38)
            f.mRecyclerViewPresenter.scrollToPositionWithOffset(pos, offset)

            // 初期位置を更新
            viewModel.setLastRecyclerViewPos(list[pos].id, offset)

            // 未読位置更新、未読カウント更新
            viewModel.mLastUnreadItemIndex = pos
            mainActivityViewModel.setUnreadCount(mPaneInfo, pos)
            logger.dd { "未読位置更新[$pos]" }

            // pos以前のステータスを未読にする
            for (i in 0 until pos) {
                list[i].readStatus = ListData.ReadStatus.Unread
            }
        } else {
            logger.ee("DBロード後のスクロール位置復帰 => 失敗 did[$unreadDataId], count[${list.size}]")
        }
    }

    /**
     * データがない場合にトップから自動ロード
     */
    suspend fun startInitialFetcher() {
        logger.dd { "done : DBがないので自動ロードする" }

        delay(100)

        // リフレッシュ開始
        logger.dd { "自動ロード開始" }
        f.setSwipeRefreshLayoutRefreshing(true)
        f.onRefresh()
    }

    /**
     * カレントタブであればnewデータを自動ロード
     */
    fun startNewDataFetcher() {
        f.coroutineTarget.launch {
            delay(300)
            if (f.isCurrentFragment) {
                logger.dd { "オートリロード開始(仮想タブ切替)" }
                f.onActivatedOnViewPagerCompat()
            } else {
                logger.dd { "カレントタブではないのでオートリロードしない" }
            }
        }
    }
}
