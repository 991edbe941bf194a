/*
 * Loads a timeline tab's stored records from the local database, builds the fragment's list from
 * them and restores the scroll position. loadDbAsync guards against running twice through
 * dbLoadState, reads tab records and raw Status data on the IO dispatcher via getTabRecords and
 * loadRawRecords, then either shows the list through reflectToTimeline and restoreInitialPosition
 * or starts a refresh when nothing is stored. mUnreadDataId is shared state: getTabRecords sets it
 * from the repository, getLoadStartIndex reads it, and restoreInitialPosition may replace it with
 * the saved view position before scrolling.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.DBLoaderUtil
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_fragment_impl.util.RestorePositionDetector
import java.util.concurrent.CancellationException
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.DirectMessage
import twitter4j.Status

class DBLoadDelegate(private val f: TimelineFragment) : KoinComponent {
    private val logger = f.logger
    val viewModel = f.viewModel
    private val mPaneInfo = f.paneInfo
    /**
     * -1 means no known unread position; getTabRecords overwrites it before loadRawRecords reads
     * it.
     */
    var mUnreadDataId = -1L
    private val rawDataRepository: RawDataRepository by inject()
    /**
     * Scans the first count records for the one whose did equals unreadDataId and returns its
     * index minus 10, clamped at 0. A match at index 25 gives 15 and one at index 4 gives 0. With
     * -1 or no match the result is 0. count must not exceed tabRecords.size.
     */
    private fun getLoadStartIndex(
        tabRecords: List<TabRecord>,
        count: Int,
        unreadDataId: Long,
    ): Int {
        var loadStartIndex = 0
        if (unreadDataId != -1L) {
            for (i in 0 until count) {
                if (tabRecords[i].did == unreadDataId) {
                    // 未読位置の手前10件分から読み込むように補正する
                    loadStartIndex = i - 10
                    if (loadStartIndex < 0) {
                        loadStartIndex = 0
                    }
                    break
                }
            }
        }
        return loadStartIndex
    }

    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<Long, Status>> {
        val elapsedStart = System.currentTimeMillis()

        // 該当タブのDB情報の取得
        val tabId = f.pagerFragmentViewModel.getTabIdOrCreate()
        // A null list tells loadDbAsync there is nothing to show, so it falls into its
        // auto-refresh branch.
        if (tabId == null) {
            return Pair(null, emptyMap())
        }

        // Must be set here, before loadRawRecords, because getLoadStartIndex reads this field to
        // pick the cursor.
        mUnreadDataId = f.tabRepository.getUnreadDataId(tabId)
        logger.ddWithElapsedTime("loaded unread did [$mUnreadDataId][$tabId] elapsed[{elapsed}ms]",
            elapsedStart)
        // yield lets other coroutines run between DB steps and throws if this coroutine was
        // cancelled.
        yield()

        // タブレコードの読み取り
        val saveRecordCount = TPConfig.saveRecordCountWithoutTimeline.value
        logger.dd("limit[$saveRecordCount]")
        // Both queries are capped at saveRecordCount rows; the pane decides whether insertion
        // order or descending did order is used.
        val tabRecords = if (mPaneInfo.isKeepOrder) {
            // 挿入順のまま
            f.tabRepository.getTabRecordListOrderByInsertedOrder(tabId, saveRecordCount)
        } else {
            // did(StatusId)の降順
            f.tabRepository.getTabRecordListOrderByDidDesc(tabId, saveRecordCount)
        }
        val count = tabRecords.size
        // Guards the index 0 access; an empty tab leaves the last loaded time unchanged.
        if (count > 0) {
            // 最終ロード時刻を更新（先頭レコードの更新日時）
            f.pagerFragmentViewModel.setLastLoadedTime(tabRecords[0].updatedAt)
        }
        logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[$count] elapsed[{elapsed}ms]",
            elapsedStart)
        yield()

        val tabDataStatusMap = HashMap<Long, Status>() // Status#idとtwitter4j.Statusのマップ
        // No DM map is passed here, so the returned pair carries only the Status map.
        loadRawRecords(tabRecords, count, tabDataStatusMap, null)
        yield()
        logger.ddWithElapsedTime(" loaded [" + mPaneInfo.tabKey + "] tabId=[" + tabId + "][" + tabRecords.size + "items] elapsed[{elapsed}ms]",
            elapsedStart)
        return Pair(tabRecords, tabDataStatusMap)
    }

    /**
     * DB読み取りの非同期処理
     *
     * - ローカルDB読み取り(realm)
     * - リストデータ構築
     * - リスト表示
     */
    @Suppress("SwallowedException")
    suspend fun loadDbAsync() {
        logger.dd("preparing..., job: " + f.jobStatus)

        // データベースからのロードは非同期で行うが、重複実行は防止する
        if (!viewModel.dbLoadState.setRunning()) {
            logger.ww("多重実行防止のため終了")
            return
        }
        try {
            // アカウントの切り替え検知用
            val accountIdDetector = AccountChangeDetector(f.accountProvider)
            logger.dd("delaying...")
            delay(300)
            logger.dd("start")
            val (listIncludeDMList, dmMap) = FragmentCoroutineUtil.dbLoading(f.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    logger.dd("start, dbLoadState[" + viewModel.dbLoadState + "]")
                    f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)
                    getTabRecords()
                }
            }
            val elapsedSec = f.pagerFragmentViewModel.elapsedSecSinceLastLoaded
            elapsedSec.takeIf { listIncludeDMList != null }?.let {
                logger.dd("elapsed[${elapsedSec}sec]")
            }

            // Resetting to NotYet rather than Done discards the loaded data and lets a later call
            // run the load again for the new account.
            if (accountIdDetector.isAccountIdChanged()) {
                logger.dd("再実行用にステータスを戻す dbLoadState[" + viewModel.dbLoadState + "]")
                viewModel.dbLoadState.setNotYet()
                return
            }

            // A null or empty result both go to the auto-refresh branch.
            if (listIncludeDMList != null && !listIncludeDMList.isEmpty()) {
                reflectToTimeline(listIncludeDMList, dmMap, emptyMap())
                restoreInitialPosition()

                // カレントタブであればタブ切替時の処理を実行する
                f.coroutineTarget.launch {
                    // After 300 ms the fragment runs its tab-activation handling only if it is
                    // still the current page.
                    delay(300)
                    if (f.isCurrentFragment) {
                        logger.dd("オートリロード開始(仮想タブ切替)")
                        f.onActivatedOnViewPagerCompat()
                    } else {
                        logger.dd("カレントタブではないのでオートリロードしない")
                    }
                }
                f.mRecyclerViewPresenter.requestFocus()
            } else {
                // With no stored records the refresh indicator is shown and onRefresh is called
                // after a 100 ms pause.
                logger.dd("done : DBがないので自動ロードする")
                delay(100)
                logger.dd("自動ロード開始")
                f.setSwipeRefreshLayoutRefreshing(true)
                f.onRefresh()
            }
            // Not reached when the account changed, since that path returns early with NotYet.
            viewModel.dbLoadState.setDone()
            logger.dd("終了")
        } catch (e: CancellationException) {
            // cancelした場合は未実行状態に戻す
            logger.ww("cancellation detected")
            // Coroutine cancellation throws kotlinx's CancellationException, an alias of this Java
            // class, so a cancelled load resets the state and can run again.
            viewModel.dbLoadState.setNotYet()
        }
    }

    suspend fun loadRawRecords(
        tabRecords: List<TabRecord>,
        tabRecordCount: Int,
        statusMap: HashMap<Long, Status>,
        dmMap: HashMap<Long, DirectMessage>?,
    ) {
        // The cursor from getLoadStartIndex is handed to DBLoaderUtil to choose which dids are
        // read from the database.
        val cursorStart = getLoadStartIndex(tabRecords, tabRecordCount, mUnreadDataId)
        MyLog.dd("load start cursor[$cursorStart]")
        yield()

        // DB読み取り
        val didList = DBLoaderUtil.getDidOfFirstNItem(tabRecords, cursorStart)
        // The repository is queried only when there is at least one id.
        if (didList.isNotEmpty()) {
            val elapsedStart2 = System.currentTimeMillis()
            // DM event panes read DM rows; every other pane type reads Status rows.
            val rowType = if (mPaneInfo.type == PaneType.DM_EVENT) RowType.DM_EVENT else RowType.STATUS
            val loaded = rawDataRepository.loadRawDataToMap(
                rowType,
                didList,
                statusMap,
                dmMap,
            )
            logger.ddWithElapsedTime("realm, loaded raw data[" + mPaneInfo.tabKey + "] [" + loaded + "items] elapsed[{elapsed}ms]",
                elapsedStart2)
        }
    }

    fun reflectToTimeline(
        tabRecords: List<TabRecord>,
        statusMap: Map<Long, Status>,
        dmMap: Map<Long, DirectMessage>,
    ) {
        // リストデータを作成してリスト表示
        val convertStartTime = System.currentTimeMillis()
        // The converter writes into the view model's mStatusList and mLoadedIdSet using the Status
        // and DM maps.
        TabRecordToListDataConverter().convert(tabRecords, viewModel.mStatusList, viewModel.mLoadedIdSet, statusMap, dmMap)
        logger.ddWithElapsedTime("TabRecords to ListData: {elapsed}ms [" + tabRecords.size + "objects] list[" + viewModel.statusListSize + "]",
            convertStartTime)
        // DM_EVENT, SEARCH and BOOKMARK keep the pager, FAVORITE recreates it only when not in
        // liked order, and other panes always recreate it; each branch then adds the spacer and
        // notifies.
        when (f.paneType) {
            PaneType.DM_EVENT,
            PaneType.SEARCH,
            PaneType.BOOKMARK,
            -> {
                // ページャーは作り直さない
                viewModel.statusListOperator.addDummySpacer()
                viewModel.notifyListDataChanged()
            }
            PaneType.FAVORITE -> {
                if (!mPaneInfo.isLikedOrder) {
                    viewModel.statusListOperator.recreateLastPager(f.activity)
                }
                viewModel.statusListOperator.addDummySpacer()
                viewModel.notifyListDataChanged()
            }
            else -> {
                // 通常ページャー
                viewModel.statusListOperator.recreateLastPager(f.activity)
                viewModel.statusListOperator.addDummySpacer()
                viewModel.notifyListDataChanged()
            }
        }
    }

    /**
     * リストの先頭位置を復元する
     */
    fun restoreInitialPosition() {
        logger.dd("mLastRecyclerViewDataId[${f.viewModel.mLastRecyclerViewDataId}], mUnreadDataId[$mUnreadDataId]")
        // A saved view position takes precedence over the unread id read from the database.
        if (f.viewModel.mLastRecyclerViewDataId != -1L) {
            // 設定された初期表示位置データIDがある場合は、位置復元用に設定する
            mUnreadDataId = f.viewModel.mLastRecyclerViewDataId
        }
        // Only non-negative ids trigger restoring, so -1 from both sources skips scrolling.
        if (mUnreadDataId >= 0) {
            // 初期表示位置のデータIDがあるので復元する
            logger.dd("初期位置復元 did=$mUnreadDataId")
            f.viewModel.setLastRecyclerViewPos(mUnreadDataId, f.viewModel.mLastRecyclerViewY)
            restoreInitialPositionIn()
        }
    }

    fun restoreInitialPositionIn() {
        // Scrolling needs the view to exist; otherwise the restore is only logged.
        if (f.mSwipeRefreshLayout != null) {
            val list = viewModel.mStatusList
            val unreadItemIndex = RestorePositionDetector.findRestorePosition(list,
                mUnreadDataId,
                logger)
            if (unreadItemIndex >= 0) {
                logger.dd("DBロード後のスクロール位置復元 pos[$unreadItemIndex] did[$mUnreadDataId]")
                // The target row is placed 38 dp below the list top.
                val y = TkUtil.dipToPixel(f.activity, 38)
                f.mRecyclerViewPresenter.scrollToPositionWithOffset(unreadItemIndex,
                    y)
                f.viewModel.setLastRecyclerViewPos(f.viewModel.mLastRecyclerViewDataId, y)
                f.mLastUnreadItemIndex = unreadItemIndex
                // 未読カウントを設定
                f.mainActivityViewModel.setUnreadCount(mPaneInfo, unreadItemIndex)
                logger.dd("未読位置更新[" + f.mLastUnreadItemIndex + "]")

                // 未読位置より前を未読にする
                val count = f.mLastUnreadItemIndex
                for (i in 0 until count) {
                    list[i].setReadStatus(ListData.ReadStatus.Unread)
                }
            } else {
                logger.ee("DBロード後のスクロール位置復元 => 失敗 did[$mUnreadDataId], count[" + list.size + "]")
            }
        } else {
            logger.ww("RecyclerView生成前のためスクロール位置復元不可")
        }
    }
}
