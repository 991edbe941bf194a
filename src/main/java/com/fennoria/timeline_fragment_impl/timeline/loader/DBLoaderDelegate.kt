/*
 * Restores a timeline pane's list from the local database and then puts the scroll position back
 * on the unread item. execute lets only one run start at a time through dbLoadState, waits 300 ms
 * and then runs a loader supplied by the caller, which usually goes through load, loadRawRecords
 * and reflectToTimeline. Raw Status or DM objects are read for a window of TabRecords around the
 * saved unread id and converted into the view model's ListData list. mUnreadDataId is shared
 * state: loadUnreadDataId or restoreInitialPosition sets it, and loadRawRecords and
 * restoreInitialPositionIn read it. accountChangeDetector is assigned only inside execute, so
 * restoreDBLoadStateIfAccountIdChanged must not be called before execute has run.
 */
package com.fennoria.timeline_fragment_impl.timeline.loader

import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.DBLoaderUtil
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_fragment_impl.util.RestorePositionDetector
import com.fennoria.timeline_repository.converter.TabRecordToListDataConverterImpl
import java.util.HashMap
import java.util.concurrent.CancellationException
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.DirectMessage
import twitter4j.Status

class DBLoaderDelegate(private val f: TimelineFragment) : KoinComponent {
    private val logger = f.logger
    val viewModel = f.viewModel

    private val mPaneInfo = f.paneInfo

    /**
     * -1 means no unread target is known; restoreInitialPosition treats only values of 0 or more
     * as a target to scroll to.
     */
    var mUnreadDataId = -1L

    /**
     * Injected lazily through Koin, with the fragment's logger passed as a parameter.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private lateinit var accountChangeDetector: AccountChangeDetector

    /**
     * 指定範囲の TabRecord の did に対応する raw データを読み込む
     *
     * @param savedTabRecordList
     */
    private fun loadRawRecordsAfterIndex(
        savedTabRecordList: List<TabRecord>,
        startRecordIndex: Int,
        scanCount: Int,
        statusMap: HashMap<Long, Status>,
        dmMap: HashMap<Long, DirectMessage>?
    ) {
        // TabRecord => raw(Status/DM) の変換を行う。
        //
        // まずは TabRecord リストから読み込み対象となる raw id のリストを生成し、
        // その id リストで raw データを問い合わせる。

        // 読み込み対象の id リストを作る
        val asDidSet =
            DBLoaderUtil.getDidOfFirstNItem(
                savedTabRecordList, startRecordIndex, scanCount
            )

        // An empty id set skips both the repository query and its log line.
        if (asDidSet.size > 0) {
            val elapsedTimer = System.currentTimeMillis()
            // DM_EVENT panes ask for DM rows, and every other pane type asks for status rows; the
            // repository fills the map passed in for that row type.
            val rowType = if (mPaneInfo.type == PaneType.DM_EVENT) RowType.DM_EVENT else RowType.STATUS
            // itemCount is used only in the log line below.
            val itemCount = rawDataRepository.loadRawDataToMap(rowType, asDidSet, statusMap, dmMap)
            logger.ddWithElapsedTime("realm, loaded raw data[${mPaneInfo.tabKey}] [${itemCount}items] elapsed[{elapsed}ms]", elapsedTimer)
        }
    }

    suspend fun execute(loader: suspend () -> Boolean) {
        logger.dd("preparing..., job: ${f.jobStatus}")

        // 多重実行防止
        if (!viewModel.dbLoadState.setRunning()) {
            // When setRunning reports false, the call returns without creating a detector, waiting
            // or running the loader.
            logger.ww("多重実行防止のため終了")
            return
        }

        try {
            // Built anew at the start of each run from the current account provider, so that
            // restoreDBLoadStateIfAccountIdChanged can later ask it whether the account changed.
            accountChangeDetector = AccountChangeDetector(f.accountProvider)

            initialDelay()
        } catch (e: CancellationException) {
            // Returning here does not reset dbLoadState, so it stays as setRunning left it.
            logger.ww("cancellation detected")
            return
        }

        try {
            // A false result leaves the state unmarked as done, so the finish log is skipped too.
            if (!loader()) return
            viewModel.dbLoadState.setDone()
            logger.dd("終了")
        } catch (e: CancellationException) {
            // A cancellation inside the loader is swallowed here, and dbLoadState is not set to
            // done.
            logger.ww("cancellation detected")
        }
    }

    private suspend fun initialDelay() {
        logger.dd("delaying...")
        // Fixed 300 ms pause before any database work begins.
        delay(300)
        logger.dd("start")
    }

    suspend fun <T> load(loader: suspend () -> T): T {
        // dbLoading receives the pager view model, a callback that puts dbLoadState back to NotYet
        // (its log names cancellation as the case), and the work block, which runs on
        // Dispatchers.Default after delayForInitialDBLoad.
        val result = FragmentCoroutineUtil.dbLoading(
            f.pagerFragmentViewModel,
            {
                logger.dd("キャンセルされたので再実行用に NotYet に戻しておく")
                viewModel.dbLoadState.setNotYet()
            }, {
                withContext(Dispatchers.Default) {
                    logger.dd("start, dbLoadState[${viewModel.dbLoadState}]")
                    f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)
                    loader()
                }
            })

        // The elapsed seconds are only logged; the loader's result is returned unchanged.
        val elapsedSec = f.pagerFragmentViewModel.elapsedSecSinceLastLoaded
        logger.dd("elapsed[${elapsedSec}sec]")
        return result
    }

    /**
     * TabRecordList に格納されている status_id の情報を元に Realm から raw json を読み込む
     */
    suspend fun loadRawRecords(
        savedTabRecordList: List<TabRecord>,
        storedDataCount: Int,
        statusMap: HashMap<Long, Status>,
        dmMap: HashMap<Long, DirectMessage>
    ) {
        val startIndex = getLoadStartIndex(savedTabRecordList, storedDataCount, mUnreadDataId)

        // 未読位置の10件前から20件をDB読み込み
        logger.dd("load start cursor[$startIndex]")

        // Gives the coroutine a chance to be cancelled before the database read starts.
        yield()
        // Reads a window of 20 records starting at startIndex; for example, an unread record at
        // index 35 gives startIndex 25, so records 25 to 44 are read.
        loadRawRecordsAfterIndex(savedTabRecordList, startIndex, 20, statusMap, dmMap)
    }

    /**
     * [未読管理]読み込みを開始するインデックスを取得する
     *
     * @return 未読IDの位置の10件前のインデックス。未読IDが見つからない場合や先頭から読む場合は 0 を返す。
     */
    private fun getLoadStartIndex(
        savedTabRecordList: List<TabRecord>,
        storedDataCount: Int,
        unreadDataId: Long
    ): Int {
        // 先頭から storedDataCount 件の中で unreadDataId と did が一致する位置を検索する。
        // 無い場合は、テーブルの先頭から読む。
        if (unreadDataId != -1L) {
            // Only the first storedDataCount records are searched, and the first match wins;
            // storedDataCount must not exceed the list size, or the indexing below throws.
            for (i in 0 until storedDataCount) {
                if (savedTabRecordList[i].did == unreadDataId) {
                    // いた - N件前から読む
                    val context = 10
                    // This is max(0, i - 10): a match at index 4 gives 0, and a match at index 25
                    // gives 15.
                    return if (i - context < 0) {
                        // N件前がテーブルの最初の要素以前になるので
                        // テーブルの先頭から読む。
                        0
                    } else {
                        i - context
                    }
                }
            }
        }

        // 読み込むべきstatus_idなし（先頭から読む）
        return 0
    }

    fun loadUnreadDataId(tabId: TabId) {
        // Overwrites any value set earlier, including one set by restoreInitialPosition.
        mUnreadDataId = f.tabDataStore.getUnreadDataId(tabId)
        logger.dd("loaded unread did: mUnreadDataId[$mUnreadDataId] tabId[$tabId] elapsed[{elapsed}ms]")
    }

    /**
     * 全 TabRecord からrawデータを読み込む
     */
    fun preLoadAllRawRecords(list: List<TabRecord>, statusMap: HashMap<Long, Status>) {
        // Covers the whole list from index 0 and passes null for the DM map, so only statusMap is
        // offered to the repository.
        loadRawRecordsAfterIndex(list, 0, list.size, statusMap, null)
    }

    fun reflectToTimeline(
        tabRecords: List<TabRecord>,
        statusMap: Map<Long, Status>,
        dmMap: Map<Long, DirectMessage>
    ) {
        //
        // TabRecord list を ListData list に変換して ListView に反映
        //
        val startTime = System.currentTimeMillis()
        // The converter gets the view model's list and loaded-id set together with both raw maps;
        // records whose raw data was not loaded depend on how the converter handles a missing map
        // entry.
        TabRecordToListDataConverterImpl().convert(
            tabRecords,
            viewModel.mStatusList,
            viewModel.mLoadedIdSet,
            statusMap,
            dmMap
        )
        logger.ddWithElapsedTime("TabRecords to ListData: {elapsed}ms [${tabRecords.size}objects] list[${viewModel.statusListSize}]", startTime)

        // ListData 後処理
        run {
            when (f.paneType) {
                PaneType.DM_EVENT -> {
                    // DM一覧には追加フッターは不要
                }
                PaneType.SEARCH -> {
                    // 検索の場合は続きを検索するボタンがなければ追加
                    // DB復元した最終データを type で判定
                    val needsAddFinishedButton = (
                            viewModel.statusListSize == 0
                                    || viewModel.mStatusList.last.type != ListData.Type.SEARCH_NEXT_QUERY
                            )
                    // True when the list is empty or when the last restored item is not a
                    // SEARCH_NEXT_QUERY row, so the official-app button is never placed after a
                    // next-query button.
                    if (needsAddFinishedButton) {
                        // 公式アプリで開くボタンを追加
                        viewModel.statusListOperator.add(
                            FunctionButtonListData(FunctionButtonListData.FunctionButtonType.OPEN_OFFICIAL_APP)
                        )
                    }
                }
                else -> {
                    // フッター追加
                    //
                    // DBロード時は保存しているAPIのpagerから復元を試みる
                    //
                    // TL, Conv, List
                    if (!mPaneInfo.isTokenPager) {
                        // Panes with a token pager skip this step; the others rebuild the last
                        // pager footer from the saved API pager.
                        viewModel.statusListOperator.recreateLastPager()
                    }
                }
            }
        }
        // The spacer is added after any footer for every pane type, and then the list is notified
        // once.
        viewModel.statusListOperator.addDummySpacer()

        viewModel.notifyListDataChanged()

    }

    /**
     * リストをクリアして置き換え、read状態とスクロール位置を維持するUI反映処理
     */
    fun reflectToTimelineWithReplaceKeepPosition(
        tabRecords: List<TabRecord>,
        statusMap: Map<Long, Status>
    ) {
        // スクロール情報取得
        val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
        // Scroll info and read states are both captured before clear() below, because clearing
        // first would lose the rows they come from.
        logger.dd("getScrollInfo[$scrollInfo]")

        //
        // 読み込み済みstatusのread状態をIDごとに取得しておく
        //
        val readStatusMap = viewModel.mStatusList.associate { it.id to it.readStatus }

        logger.dd("▼自動更新からのDBロードなのでクリアして置き換える")
        viewModel.statusListOperator.clear()

        // An empty DM map is passed, so this path restores only status-backed rows.
        reflectToTimeline(tabRecords, statusMap, emptyMap())

        // read状態の引き継ぎ
        for (data in viewModel.mStatusList) {
            // A row whose id existed before keeps its old read state; a new STATUS or DM_EVENT row
            // becomes Unread; any other new row keeps whatever state the converter gave it.
            var readStatus = readStatusMap[data.id]
            if (readStatus == null) {
                // IDが一致しない場合、statusまたはDMなら未読にする
                if (data.type == ListData.Type.STATUS ||
                    data.type == ListData.Type.DM_EVENT
                ) {
                    readStatus = ListData.ReadStatus.Unread
                } else {
                    continue
                }
            }
            data.readStatus = readStatus
        }

        // スクロール位置を維持する
        f.mRecyclerViewPresenter.restoreScrollPos(f.activity, scrollInfo)
        logger.dd("restored scroll pos")
    }

    /**
     * 初期ロードで読み込み済みの場合、アカウント切り替えで再読み込みが必要かチェックする
     *
     * @return true:アカウント切替されたので再読み込みが必要、false:変わってないので何もしない
     */
    fun restoreDBLoadStateIfAccountIdChanged(): Boolean {
        // アカウント切替チェック
        if (accountChangeDetector.isAccountIdChanged()) {
            logger.dd("再実行用にステータスを戻す dbLoadState[${viewModel.dbLoadState}]")
            // Puts the state back to NotYet so that the load can run again, and returns true to
            // tell the caller a reload is needed.
            viewModel.dbLoadState.setNotYet()
            return true
        }
        return false
    }

    /**
     * 初期位置に復帰する
     */
    fun restoreInitialPosition() {
        logger.dd("mLastRecyclerViewDataId[${viewModel.mLastRecyclerViewDataId}], mUnreadDataId[$mUnreadDataId]")
        // A remembered RecyclerView id takes priority over the unread id loaded from the tab
        // store.
        if (viewModel.mLastRecyclerViewDataId != -1L) {
            // 最後にスクロール位置を覚えていればそのIDを復帰先にする
            mUnreadDataId = viewModel.mLastRecyclerViewDataId
        }

        // -1 and any other negative value mean there is no target, so nothing is restored.
        if (mUnreadDataId >= 0) {
            // 復帰先が指定されていれば位置復元する
            logger.dd("初期位置復帰 did=$mUnreadDataId")

            // 初期位置を保存
            viewModel.setLastRecyclerViewPos(mUnreadDataId, viewModel.mLastRecyclerViewY)

            // 位置復帰
            restoreInitialPositionIn()
        }
    }

    fun restoreInitialPositionFromDB() {
        // Returns without doing anything when no tab id is available.
        val tabId = f.pagerFragmentViewModel.tabIdOrCreate ?: return
        loadUnreadDataId(tabId)
        restoreInitialPositionIn()
    }

    fun restoreInitialPositionIn() {
        // mSwipeRefreshLayout がなければ RecyclerView 生成前なので復帰できない
        f.mSwipeRefreshLayout ?: run {
            // The scroll restore is skipped without retrying; mUnreadDataId stays unchanged for a
            // later call.
            logger.ww("RecyclerView生成前のためスクロール位置復帰不可")
            return
        }

        val list = viewModel.mStatusList
        // A negative pos means the target id was not found in the list, and the else branch below
        // only logs it.
        val pos = RestorePositionDetector.findRestorePosition(list, mUnreadDataId, logger)
        if (pos >= 0) {
            logger.dd("DBロード後のスクロール位置復帰 pos[$pos] did[$mUnreadDataId]")
            // A fixed 38 dp offset converted to pixels, so the target row sits a little below the
            // top edge.
            val offset = TkUtil.dipToPixel(f.activity, 38)
            f.mRecyclerViewPresenter.scrollToPositionWithOffset(pos, offset)

            // 初期位置を更新
            viewModel.setLastRecyclerViewPos(viewModel.mLastRecyclerViewDataId, offset)

            // 未読位置更新、未読カウント更新
            f.mLastUnreadItemIndex = pos
            // The position doubles as the unread count: pos 12 means 12 unread items above the
            // target, and the loop below marks indices 0 to 11 Unread.
            f.mainActivityViewModel.setUnreadCount(mPaneInfo, pos)

            logger.dd("未読位置更新[${f.mLastUnreadItemIndex}]")

            // [NOTE]pos以前のステータスを未読にする
            for (i in 0 until f.mLastUnreadItemIndex) {
                list[i].readStatus = ListData.ReadStatus.Unread
            }
        } else {
            logger.ee("DBロード後のスクロール位置復帰 => 失敗 did[$mUnreadDataId], count[${list.size}]")
        }
    }

    /**
     * データがない場合にトップから自動ロード
     */
    suspend fun startInitialFetcher() {
        logger.dd("done : DBがないので自動ロードする")

        // Short 100 ms pause before the refresh starts.
        delay(100)

        // リフレッシュ開始
        logger.dd("自動ロード開始")
        // The refresh indicator is turned on before onRefresh is called, so the user sees the
        // fetch start.
        f.setSwipeRefreshLayoutRefreshing(true)
        f.onRefresh()
    }

    /**
     * カレントタブであればnewデータを自動ロード
     */
    fun startNewDataFetcher() {
        // Launched on the fragment's coroutine target, so this method returns at once; the
        // current-tab check is made only after the 300 ms delay.
        f.coroutineTarget.launch {
            delay(300)
            if (f.isCurrentFragment()) {
                logger.dd("オートリロード開始(仮想タブ切替)")
                f.onActivatedOnViewPagerCompat()
            } else {
                logger.dd("カレントタブではないのでオートリロードしない")
            }
        }
    }
}
