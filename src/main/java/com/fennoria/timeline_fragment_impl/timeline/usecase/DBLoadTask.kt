/*
 * Loads a timeline pane's stored rows from the local database in the background, then fills the
 * fragment's list on the main thread. doInBackgroundFragment claims the fragment's dbLoadTaskState
 * and waits for tab loading. It then calls getTabRecords, which reads the unread data id and the
 * tab's records up to a limit, and bulk-loads raw statuses or DM events into two maps.
 * onPostExecuteWithContextFragment turns each record into list data using those maps, restores the
 * scroll position to the unread item and may schedule a reload. Every run that claimed the state
 * ends by marking it done or resetting it to not-yet; a run skipped because another load held it
 * leaves the state alone.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.annotation.SuppressLint
import android.content.Context

import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMPagingListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.PagingListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.TabKey
import com.fennoria.domain.TabKeyValues
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PerfLogManager
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.DBLoadTaskUtil
import com.fennoria.timeline_fragment_impl.util.MyTwitterAsyncTaskFragment

import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil

import twitter4j.DirectMessage

/**
 * The background result is null when the load was skipped or cancelled, and the post step handles
 * null the same as an empty list.
 */
class DBLoadTask(fragment: TimelineFragment, private val mPaneInfo: PaneInfo) :
    MyTwitterAsyncTaskFragment<String, Void, List<TabRecord>?, TimelineFragment>(fragment) {
    // Rawデータを別途Mapオブジェクトに読み出しておく
    @SuppressLint("UseSparseArrays")
    private val mStatusMap = HashMap<Long, twitter4j.Status>()

    /**
     * Keyed by data id and read for DM_EVENT rows in the post step; an id absent from the map
     * gives null, which is passed on to DMEventListData as is.
     */
    @SuppressLint("UseSparseArrays")
    private val mDMMap = HashMap<Long, DirectMessage>()
    /**
     * -1 means no unread position. It is set in the background, may be replaced by the search
     * target in the post step, and is read by restoreInitialPosition.
     */
    private var mUnreadDataId: Long = -1

    // True when another load held the state, so this task ended without loading.
    private var mSkippedForRunningLoad = false

    /**
     * For example, a MYTWEET pane with SEARCH_TARGET_STATUS_ID set gets 300 whatever the key.
     * Otherwise a TIMELINE key uses the timeline setting and every other key uses the non-timeline
     * one.
     */
    private fun getLimit(key: TabKey): Int {
        if (mPaneInfo.type == PaneType.MYTWEET && mPaneInfo.getParamAsLong("SEARCH_TARGET_STATUS_ID", -1) != -1L) {
            // 前後詳細なので300件まで
            return 300
        }
        return if (TabKeyValues.TIMELINE.rawValue == key) {
            TPConfig.saveRecordCountForTimeline.value
        } else TPConfig.saveRecordCountWithoutTimeline.value
    }

    /**
     * The finally block finishes the perf log item on every return path, including the skipped and
     * cancelled ones.
     */
    override fun doInBackgroundFragment(fragment: TimelineFragment, vararg params: String): List<TabRecord>? {
        val title = mPaneInfo.getDefaultPageTitle(fragment.activity)
        val logItem = PerfLogManager.sInstance.addLogItem(this::class.java.simpleName + ":" + title, "I")
        try {
            // 多重実行防止状態に設定
            if (!fragment.dbLoadTaskState.setRunning()) {
                MyLog.ww("[$title] 多重実行防止のため終了")
                // Set before returning so the post step does not touch a state that the running
                // load still owns.
                mSkippedForRunningLoad = true
                return null
            }
            MyLog.dd("start [$title], mDBLoadTaskState[${fragment.dbLoadTaskState}]")

            // A null return after setRunning still reaches the post step, which then resets the
            // state or marks it done.
            fragment.fennoRiaActivity ?: return null

            // タブロードの待機、続行できなければ中断
            if (!fragment.delayForTabLoad(this::class.java.simpleName)) return null

            logItem?.addEvent("D")
            return getTabRecords(title, fragment)
        } finally {
            logItem?.finish()
        }
    }

    /**
     * Each database step is followed by an alive check, so a closed fragment stops the work early
     * with null rather than loading further data.
     */
    private fun getTabRecords(title: String, fragment: TimelineFragment): List<TabRecord>? {
        // 処理対象データ取得
        val startTime = System.currentTimeMillis()
        val tabKey = mPaneInfo.tabKey
        val currentTabId = fragment.getTabIdOrCreate()

        // -1 from getTabIdOrCreate means there is no tab to load.
        if (currentTabId == -1L) return null // 処理対象無し

        // 未読位置のデータIDを取得しておく
        mUnreadDataId = fragment.tabRepository.getUnreadDataId(currentTabId)
        MyLog.dWithElapsedTime("DBLoadTask: [$title] loaded unread did [$mUnreadDataId][$currentTabId] elapsed[{elapsed}ms]", startTime)

        // Fragment終了済みチェック
        if (!fragment.isFragmentAlive()) {
            MyLog.d("DBLoadTask: [$title] Fragment終了済みのためキャンセル")
            return null
        }

        // ツイート群を取得する
        val limit = getLimit(tabKey)
        MyLog.dd("DBLoadTask: limit[$limit]")
        val tabRecords = fragment.tabRepository.getTabRecordList(currentTabId, limit)

        // データ最終取得日時更新
        val tabRecordCount = tabRecords.size
        if (tabRecordCount > 0) {
            // 前回読込日時更新(CacheFileLoadTask用)
            fragment.mLastLoadedTime = tabRecords[0].updatedAt
            MyLog.d(" LastLoadedTime updated[${fragment.mLastLoadedTime}] (CacheFileLoadTask)")
        }
        MyLog.dWithElapsedTime("DBLoadTask: [$title] loaded tab records [$currentTabId] elapsed[{elapsed}ms]", startTime)

        // Fragment終了済みチェック
        if (!fragment.isFragmentAlive()) {
            MyLog.d("DBLoadTask: [$title] Fragment終了済みのためキャンセル")
            return null
        }

        // 読込開始位置を考慮して、ロードするデータのIDリストを作成する
        val loadStartCursor = DBLoadTaskUtil.getLoadStartIndex(tabRecords, tabRecordCount, mUnreadDataId)
        MyLog.dWithElapsedTime("DBLoadTask: [$title] load start cursor[$loadStartCursor] elapsed[{elapsed}ms]", startTime)

        // Fragment終了済みチェック
        if (!fragment.isFragmentAlive()) {
            MyLog.d("DBLoadTask: [$title] Fragment終了済みのためキャンセル")
            return null
        }

        // ステータスの構築
        val statusIdList = DBLoadTaskUtil.getDidOfFirstNItem(tabRecords, loadStartCursor)
        if (statusIdList.count() > 0) {
            val rawDataLoadStartTime = System.currentTimeMillis()

            // 対象TabRecordタイプだけ取り出す
            val recordType = if (mPaneInfo.type == PaneType.DM_EVENT) {
                RowType.DM_EVENT
            } else {
                RowType.STATUS
            }
            // Status(raw data)をまとめて読み込む
            val size = fragment.rawDataRepository.loadRawDataToMap(recordType, statusIdList, mStatusMap, mDMMap)
            MyLog.dWithElapsedTime("realm, DBLoadTask: [$title] loaded raw data[${mPaneInfo.tabKey}] [${size}items] elapsed[{elapsed}ms]", rawDataLoadStartTime)
        }

        // Fragment終了済みチェック
        if (!fragment.isFragmentAlive()) {
            MyLog.d("DBLoadTask: [$title] Fragment終了済みのためキャンセル")
            return null
        }

        MyLog.dWithElapsedTime("DBLoadTask: [$title] loaded [${mPaneInfo.tabKey}] tabid=[$currentTabId][${tabRecords.size}items] elapsed[{elapsed}ms]", startTime)
        return tabRecords
    }

    override fun onPostExecuteWithContextFragment(result: List<TabRecord>?, activity: Context, fragment: TimelineFragment) {
        // The load that is still running owns the state and finishes it.
        if (mSkippedForRunningLoad) return
        val title = mPaneInfo.getDefaultPageTitle(fragment.activity)
        // Whole seconds since the last load time; for example, 90500 ms gives 90.
        val lastLoadedElapsed = (System.currentTimeMillis() - fragment.mLastLoadedTime) / 1000
        if (result != null) {
            MyLog.d("DBLoadTask.onPostExecute: [" + title + "] elapsed[" + lastLoadedElapsed + "sec]")
        }
        // Resetting to not-yet lets a later run claim the state again.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            MyLog.dd("再実行用にステータスを戻す mDBLoadTaskState[${fragment.dbLoadTaskState}]")
            fragment.dbLoadTaskState.setNotYet() // 再実行用に戻す
            return
        }
        // Both null and empty results schedule a refresh 100 ms later. They then fall through to
        // setDone below, so the state still ends as done.
        if (result == null || result.isEmpty()) {
            MyLog.d("DBLoadTask: [$title] done : DBがないので自動ロードする")
            // DBが無いので自動ロード
            fragment.mHandler.postDelayed({
                // Fragment終了済みチェック
                if (!fragment.isFragmentAlive()) {
                    MyLog.d("DBLoadTask: [$title] Fragment終了済みのためキャンセル(3)")
                    return@postDelayed
                }
                fragment.setSwipeRefreshLayoutRefreshing(true)
                fragment.onRefresh()
            }, 100)
        } else {
            val processElapsedTime = System.currentTimeMillis()
            // mLoadedIdSet stops a did already in the list from being added twice for STATUS and
            // DM_EVENT rows; pager rows are added without this check.
            for (record in result) {
                when (record.rowType) {
                    RowType.STATUS -> {
                        val tStatus = mStatusMap[record.did]
                        if (fragment.mLoadedIdSet.contains(record.did)) continue
                        val statusListData = StatusListData(record.did, tStatus)
                        statusListData.readStatus = ListData.ReadStatus.Read
                        statusListData.recordId = record.rid
                        fragment.mStatusList.add(statusListData)
                        fragment.mLoadedIdSet.add(record.did)
                    }
                    RowType.PAGER -> {
                        val pagingListData = PagingListData.loadRecordData(record)
                        fragment.mStatusList.add(pagingListData)
                    }
                    RowType.DM_EVENT -> {
                        val dmEvent = mDMMap[record.did]
                        if (fragment.mLoadedIdSet.contains(record.did)) continue
                        val pagingListData = DMEventListData(record.did, dmEvent)
                        pagingListData.readStatus = ListData.ReadStatus.Read
                        pagingListData.recordId = record.rid
                        fragment.mStatusList.add(pagingListData)
                        fragment.mLoadedIdSet.add(record.did)
                    }
                    RowType.DM_PAGER -> {
                        val dmPagingListData = DMPagingListData.loadRecordData(record)
                        // A DM pager record that cannot be rebuilt is dropped from the list.
                        if (dmPagingListData != null) {
                            fragment.mStatusList.add(dmPagingListData)
                        }
                    }
                    else -> {
                        MyLog.dd("unknown row type [${record.rowType}]")
                    }
                }
            }
            MyLog.dWithElapsedTime("TwitterObjectFactory: {elapsed}ms [" + result.size + "objects]", processElapsedTime)

            // Every pane type except DM_EVENT resets its last pager before the spacer is added and
            // the adapter is refreshed.
            if (fragment.paneType != PaneType.DM_EVENT) {
                fragment.resetLastPager()
            }
            fragment.addDummySpacer()
            fragment.mAdapter?.notifyDataSetChanged()

            // 前後ツイート検索モードの場合は対象ツイートを未読位置として設定する
            var statusIdSupporting: Long = -1
            // If the search target id appears among the loaded records, it replaces the unread id.
            // statusIdSupporting stays set even when the id is not found, so automatic reload is
            // still turned off.
            if (mPaneInfo.type == PaneType.MYTWEET) {
                statusIdSupporting = mPaneInfo.getParamAsLong("SEARCH_TARGET_STATUS_ID", -1)
                if (statusIdSupporting != -1L) {
                    // 対象タブIDがあるかを調査
                    var found = false
                    for (record in result) {
                        if (record.did == statusIdSupporting) {
                            found = true
                            break
                        }
                    }
                    if (found) {
                        MyLog.dd("found")
                        mUnreadDataId = statusIdSupporting // 未読IDに設定
                    }
                }
            }

            // An unread id of -1 means there is no position to restore, so the list keeps its
            // default scroll.
            if (mUnreadDataId >= 0) {
                MyLog.d("DBLoadTask: [$title] 初期位置復帰 did=$mUnreadDataId")
                restoreInitialPosition(fragment, title)
            }

            var autoLoadTabAtStartup = true

            // 自動リロードしないパネルかどうかをチェックする
            if (statusIdSupporting != -1L) {
                autoLoadTabAtStartup = false // 前後ツイートモードの場合は自動リロードしない
                MyLog.dd("前後ツイート検索モードなので自動リロードしない(前画面でリロード済)")
            } else if (mPaneInfo.type == PaneType.TIMELINE && !TPConfig.autoLoadAtStartup.value) {
                // 起動時の自動ロードが無効の場合
                autoLoadTabAtStartup = false
            }

            // The delayed check runs 300 ms later, so a tab that stopped being current in the
            // meantime does not reload.
            if (autoLoadTabAtStartup) {
                // カレントタブなら自動リロードする
                fragment.mHandler.postDelayed({
                    val mainActivity = fragment.fennoRiaActivity
                    if (mainActivity != null && fragment.mPositionInViewPager == mainActivity.currentFragmentIndex) {
                        // カレントタブの場合のみ
                        fragment.onActivatedOnViewPager()
                    } else {
                        MyLog.d("カレントタブではないのでオートリロードしない[" + fragment.paneTitle + "]")
                    }
                }, 300)
            }
        }
        fragment.fennoRiaActivity?.onFennoRiaPageLoaded()
        fragment.mRecyclerView.requestFocus()
        // Reached on both the empty and the filled paths; only the dead-fragment case returns
        // earlier with the state reset.
        fragment.dbLoadTaskState.setDone()
        MyLog.dd("DBLoadTask終了[${fragment.paneTitle}]")
    }

    /**
     * Searches mStatusList in order for the first item whose id equals mUnreadDataId, scrolls to
     * it with a 38 dp offset, and marks every item above it unread. For example, a match at pos 5
     * makes items 0 to 4 Unread, while item 5 keeps Read. The search is skipped when
     * mSwipeRefreshLayout is null, and a failed search only logs an error.
     */
    private fun restoreInitialPosition(fragment: TimelineFragment, title: String) {
        // スクロール位置復帰
        fragment.mLastRecyclerViewDataId = mUnreadDataId
        var success = false
        if (fragment.mSwipeRefreshLayout != null) {
            for (pos in fragment.mStatusList.indices) {
                val listData = fragment.mStatusList[pos]
                if (listData.id == mUnreadDataId) {
                    MyLog.dd("[$title] DBロード後のスクロール位置復帰 pos[$pos] did[$mUnreadDataId]")
                    val offset = TkUtil.dipToPixel(fragment.activity, 38)
                    RecyclerViewUtil.scrollToPositionWithOffset(fragment.mRecyclerView, pos, offset)
                    // Stores the pixel offset used for the scroll, not a scroll distance.
                    fragment.mLastRecyclerViewY = offset
                    fragment.mLastUnreadItemIndex = pos
                    MyLog.dd("[$title] 未読位置更新[${fragment.mLastUnreadItemIndex}]")

                    // 未読位置より前のIndexのステータスはすべて未読状態にする
                    for (i in 0 until fragment.mLastUnreadItemIndex) {
                        val data = fragment.mStatusList[i]
                        data.readStatus = ListData.ReadStatus.Unread
                    }
                    success = true
                    break
                }
            }
            if (!success) {
                MyLog.ee("[" + title + "] DBロード後のスクロール位置復帰 => 失敗 did[" + mUnreadDataId + "], count[" + fragment.mStatusList.size + "]")
            }
        } else {
            MyLog.ww("[$title] RecyclerView生成前のためスクロール位置復帰不可")
        }
    }
}
