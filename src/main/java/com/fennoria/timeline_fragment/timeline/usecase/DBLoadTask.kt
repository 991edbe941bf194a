/*
 * Loads a pane's saved tab records from the repositories, turns them into list items on the
 * fragment, restores the scroll position and decides whether to fetch from the server.
 * doInBackgroundFragment refuses to start while fragment.dbLoadTaskState reports another load,
 * then getTabRecords reads the unread data id, the record list and the raw statuses or direct
 * messages into mStatusMap and mDMMap. onPostExecuteWithContextFragment reads those maps and
 * mUnreadDataId, so it relies on getTabRecords having filled them on the same instance. It appends
 * items to fragment.mStatusList, scrolls to the unread or target item, and ends by marking the
 * state done; a null or empty result posts a refresh instead.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import android.annotation.SuppressLint
import android.content.Context

import com.fennoria.shared_core.TPConfig
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core.util.PerfLogManager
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
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import com.fennoria.timeline_fragment.util.DBLoadTaskUtil
import com.fennoria.timeline_fragment.util.MyTwitterAsyncTaskFragment

import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil

import twitter4j.DirectMessage
import twitter4j.Status

/**
 * mPaneInfo drives the record limit, the raw-data row type, the target-status search and the
 * auto-load rule; nothing here clears the maps or flags, so one instance serves one load.
 */
class DBLoadTask(fragment: TimelineFragment, private val mPaneInfo: PaneInfo) :
    MyTwitterAsyncTaskFragment<String, Void, List<TabRecord>?, TimelineFragment>(fragment) {
    /**
     * Keyed by did and filled by loadRawDataToMap; a did absent from this map gives a null status
     * when its list item is built.
     */
    @SuppressLint("UseSparseArrays")
    private val mStatusMap = HashMap<Long, Status>()

    /**
     * Same as mStatusMap but for direct messages, used when the pane type is DM_EVENT.
     */
    @SuppressLint("UseSparseArrays")
    private val mDMMap = HashMap<Long, DirectMessage>()
    /**
     * -1 means no position to restore; any value >= 0 makes onPostExecuteWithContextFragment call
     * restoreInitialPosition, and a found search target replaces it.
     */
    private var mUnreadDataId: Long = -1

    /**
     * Set when this task finds another load already running and ends without loading.
     */
    private var mSkippedForRunningLoad = false

    /**
     * Picks how many records getTabRecordList returns: a fixed 300 for a target-status search,
     * otherwise a configured count that depends on whether the tab is the timeline.
     */
    private fun getLimit(tabKey: TabKey): Int {
        // Search around a target status: load a fixed number of records
        if (mPaneInfo.type == PaneType.MYTWEET) {
            // Example: a MYTWEET pane with SEARCH_TARGET_STATUS_ID 123 returns 300; the same pane
            // without the parameter falls through to the configured counts.
            if (mPaneInfo.getParamAsLong("SEARCH_TARGET_STATUS_ID", -1L) != -1L) {
                return 300
            }
        }
        return if (TabKeyValues.TIMELINE.rawValue.equals(tabKey)) {
            TPConfig.saveRecordCountForTimeline
        } else {
            TPConfig.saveRecordCountWithoutTimeline
        }
    }

    /**
     * Reads the unread id, the records and their raw data in that order, timing each step from
     * elapsedFrom; any null return makes onPostExecuteWithContextFragment take its empty branch.
     */
    private fun getTabRecords(logTitle: String, fragment: TimelineFragment): List<TabRecord>? {
        val elapsedFrom = System.currentTimeMillis()

        val tabKey = mPaneInfo.tabKey
        val tabId = fragment.tabIdOrCreate

        // A tab id of -1 ends the load with null before any repository read.
        if (tabId == -1L) {
            return null
        }
        mUnreadDataId = fragment.tabRepository.getUnreadDataId(tabId)
        MyLog.dWithElapsedTime("DBLoadTask: [$logTitle] loaded unread did [$mUnreadDataId][$tabId] elapsed[{elapsed}ms]", elapsedFrom)
        // The alive check is repeated after each repository step so a closed fragment stops the
        // remaining reads early.
        if (!fragment.isFragmentAlive()) {
            MyLog.d("DBLoadTask: [$logTitle] Fragment\u7d42\u4e86\u6e08\u307f\u306e\u305f\u3081\u30ad\u30e3\u30f3\u30bb\u30eb")
            return null
        }

        val limit = getLimit(tabKey)
        MyLog.dd("DBLoadTask: limit[$limit]")
        val tabRecordList = fragment.tabRepository.getTabRecordList(tabId, limit)
        val size = tabRecordList.size
        if (size > 0) {
            // The first record's updatedAt is stored on the fragment;
            // onPostExecuteWithContextFragment subtracts it from the current time for its elapsed
            // log.
            fragment.mLastLoadedTime = tabRecordList[0].updatedAt
            MyLog.d(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (CacheFileLoadTask)")
        }
        MyLog.dWithElapsedTime("DBLoadTask: [$logTitle] loaded tab records [$tabId] elapsed[{elapsed}ms]", elapsedFrom)
        if (!fragment.isFragmentAlive()) {
            MyLog.d("DBLoadTask: [$logTitle] Fragment\u7d42\u4e86\u6e08\u307f\u306e\u305f\u3081\u30ad\u30e3\u30f3\u30bb\u30eb")
            return null
        }

        // The start index is derived from the records and mUnreadDataId, and bounds which dids get
        // raw data below.
        val loadStartIndex = DBLoadTaskUtil.getLoadStartIndex(tabRecordList, size, mUnreadDataId)
        MyLog.dWithElapsedTime("DBLoadTask: [$logTitle] load start cursor[$loadStartIndex] elapsed[{elapsed}ms]", elapsedFrom)
        if (!fragment.isFragmentAlive()) {
            MyLog.d("DBLoadTask: [$logTitle] Fragment\u7d42\u4e86\u6e08\u307f\u306e\u305f\u3081\u30ad\u30e3\u30f3\u30bb\u30eb")
            return null
        }

        // Load raw data only for the records that will be shown
        val ids = DBLoadTaskUtil.getDidOfFirstNItem(tabRecordList, loadStartIndex)

        // With no ids the raw-data call is skipped, so both maps stay empty and every status or
        // message item gets null.
        if (ids.size > 0) {
            val elapsedFrom5 = System.currentTimeMillis()
            // DM_EVENT panes fill mDMMap through the DM_EVENT row type; every other pane type
            // loads statuses.
            val rowType = if (mPaneInfo.type == PaneType.DM_EVENT) RowType.DM_EVENT else RowType.STATUS
            val size5 = fragment.rawDataRepository.loadRawDataToMap(rowType, ids, mStatusMap, mDMMap)
            MyLog.dWithElapsedTime("realm, DBLoadTask: [" + logTitle + "] loaded raw data[" + mPaneInfo.tabKey + "] [" + size5 + "items] elapsed[{elapsed}ms]", elapsedFrom5)
        }
        if (!fragment.isFragmentAlive()) {
            MyLog.d("DBLoadTask: [$logTitle] Fragment\u7d42\u4e86\u6e08\u307f\u306e\u305f\u3081\u30ad\u30e3\u30f3\u30bb\u30eb")
            return null
        }
        MyLog.dWithElapsedTime("DBLoadTask: [$logTitle] loaded [" + mPaneInfo.tabKey + "] tabid=[" + tabId + "][" + tabRecordList.size + "items] elapsed[{elapsed}ms]", elapsedFrom)
        return tabRecordList
    }

    /**
     * Stores the unread id on the fragment, then searches mStatusList for it; every item is cast
     * to ListData. Example: id found at index 5 scrolls to position 5 offset by 38 dip in pixels,
     * sets mLastUnreadItemIndex to 5 and marks items 0 to 4 Unread.
     */
    private fun restoreInitialPosition(fragment: TimelineFragment, logTitle: String) {
        fragment.mLastRecyclerViewDataId = mUnreadDataId
        // When mSwipeRefreshLayout is null no scroll happens; only a warning is logged and
        // mLastRecyclerViewDataId is still set.
        if (fragment.mSwipeRefreshLayout != null) {
            val size = fragment.mStatusList.size
            var found = false
            var i = 0
            while (i < size) {
                val item = fragment.mStatusList[i] as ListData
                if (item.id == mUnreadDataId) {
                    MyLog.dd("[$logTitle] DB\u30ed\u30fc\u30c9\u5f8c\u306e\u30b9\u30af\u30ed\u30fc\u30eb\u4f4d\u7f6e\u5fa9\u5e30 pos[$i] did[$mUnreadDataId]")
                    val dipToPixel = TkUtil.dipToPixel(fragment.activity, 38)
                    RecyclerViewUtil.scrollToPositionWithOffset(fragment.mRecyclerView, i, dipToPixel)
                    // The same pixel offset is kept as mLastRecyclerViewY alongside the scrolled
                    // position.
                    fragment.mLastRecyclerViewY = dipToPixel

                    fragment.mLastUnreadItemIndex = i
                    MyLog.dd("[" + logTitle + "] \u672a\u8aad\u4f4d\u7f6e\u66f4\u65b0[" + fragment.mLastUnreadItemIndex + "]")

                    // Mark everything above the restored position as unread
                    for (k in 0 until fragment.mLastUnreadItemIndex) {
                        val k_item = fragment.mStatusList[k] as ListData
                        k_item.readStatus = ListData.ReadStatus.Unread
                    }
                    found = true
                    break
                }
                i++
            }
            // An id that matches no item only logs an error; scroll and unread index stay
            // unchanged.
            if (!found) {
                MyLog.ee("[$logTitle] DB\u30ed\u30fc\u30c9\u5f8c\u306e\u30b9\u30af\u30ed\u30fc\u30eb\u4f4d\u7f6e\u5fa9\u5e30 => \u5931\u6557 did[$mUnreadDataId], count[${fragment.mStatusList.size}]")
            }
        } else {
            MyLog.ww("[$logTitle] RecyclerView\u751f\u6210\u524d\u306e\u305f\u3081\u30b9\u30af\u30ed\u30fc\u30eb\u4f4d\u7f6e\u5fa9\u5e30\u4e0d\u53ef")
        }
    }

    /**
     * Wraps the load in a perf log item; the returned records, or null on any guard failure, are
     * what the post-execute step expects.
     */
    override fun doInBackgroundFragment(fragment: TimelineFragment, vararg objects: String): List<TabRecord>? {
        val logTitle = mPaneInfo.getDefaultPageTitle(fragment.activity)
        val perf = PerfLogManager.sInstance.addLogItem(DBLoadTask::class.java.simpleName + ":" + logTitle, "I")
        try {
            // A false result flags this task as skipped so its post-execute step leaves the state
            // owned by the running load untouched.
            if (!fragment.dbLoadTaskState.setRunning()) {
                MyLog.ww("[$logTitle] \u591a\u91cd\u5b9f\u884c\u9632\u6b62\u306e\u305f\u3081\u7d42\u4e86")
                mSkippedForRunningLoad = true
                return null
            }
            MyLog.dd("start [" + logTitle + "], mDBLoadTaskState[" + fragment.dbLoadTaskState + "]")
            if (fragment.fennoRiaActivity == null) {
                return null
            }
            // When delayForTabLoad returns false the load ends with null without touching the
            // repositories.
            if (!fragment.delayForTabLoad(javaClass.simpleName)) {
                return null
            }
            perf?.addEvent("D")
            return getTabRecords(logTitle, fragment)
        } finally {
            perf?.finish()
        }
    }

    /**
     * Order matters: skipped tasks return first, then a dead fragment resets the state, otherwise
     * items are built, position restored and the state marked done.
     */
    override fun onPostExecuteWithContextFragment(tabRecordList: List<TabRecord>?, activity: Context, fragment: TimelineFragment) {
        // The load that is still running owns the state and finishes it.
        if (mSkippedForRunningLoad) {
            return
        }
        val logTitle = mPaneInfo.getDefaultPageTitle(fragment.activity)
        // Only used for the log below; mLastLoadedTime may still hold an older value when no
        // records were read.
        val tabLoadedInterval = System.currentTimeMillis() - fragment.mLastLoadedTime
        if (tabRecordList != null) {
            MyLog.d("DBLoadTask.onPostExecute: [" + logTitle + "] elapsed[" + tabLoadedInterval / 1000 + "sec]")
        }
        // Resetting to not-yet lets a later load run again, since this task has not built any
        // items.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            MyLog.dd("\u518d\u5b9f\u884c\u7528\u306b\u30b9\u30c6\u30fc\u30bf\u30b9\u3092\u623b\u3059 mDBLoadTaskState[" + fragment.dbLoadTaskState + "]")
            fragment.dbLoadTaskState.setNotYet()
            return
        }
        if (tabRecordList != null && !tabRecordList.isEmpty()) {
            val jsonLoggingStartTime = System.currentTimeMillis()

            for (tabRecord in tabRecordList) {
                when (tabRecord.rowType) {
                    // Pager rows are added without checking mLoadedIdSet, unlike status and
                    // message rows.
                    RowType.PAGER -> {
                        val item = PagingListData.loadRecordData(tabRecord)
                        fragment.mStatusList.add(item)
                    }
                    RowType.STATUS -> {
                        // The lookup happens before the duplicate check; a missing did gives a
                        // null status passed to StatusListData.
                        val status = mStatusMap[tabRecord.did]

                        // Skip records that are already in the list
                        if (fragment.mLoadedIdSet.contains(tabRecord.did)) {
                            continue
                        }
                        val item = StatusListData(tabRecord.did, status)
                        item.readStatus = ListData.ReadStatus.Read
                        item.setRecordId(tabRecord.rid)
                        fragment.mStatusList.add(item)
                        fragment.mLoadedIdSet.add(tabRecord.did)
                    }
                    RowType.DM_EVENT -> {
                        val directMessage = mDMMap[tabRecord.did]

                        // Skip records that are already in the list
                        if (fragment.mLoadedIdSet.contains(tabRecord.did)) {
                            continue
                        }
                        val item = DMEventListData(tabRecord.did, directMessage)
                        item.readStatus = ListData.ReadStatus.Read
                        item.setRecordId(tabRecord.rid)
                        fragment.mStatusList.add(item)
                        fragment.mLoadedIdSet.add(tabRecord.did)
                    }
                    RowType.DM_PAGER -> {
                        // loadRecordData can return null for a DM pager record, and such records
                        // are dropped.
                        val item = DMPagingListData.loadRecordData(tabRecord)
                        if (item != null) {
                            fragment.mStatusList.add(item)
                        }
                    }
                    else -> MyLog.dd("unknown row type [" + tabRecord.rowType + "]")
                }
            }
            MyLog.dWithElapsedTime("TwitterObjectFactory: {elapsed}ms [" + tabRecordList.size + "objects]", jsonLoggingStartTime)

            // DM_EVENT panes skip resetLastPager; every pane gets the spacer and one adapter
            // refresh after all rows are added.
            if (fragment.paneType != PaneType.DM_EVENT) {
                fragment.resetLastPager()
            }
            fragment.addDummySpacer()
            fragment.mAdapter?.notifyDataSetChanged()
            var targetStatusId: Long = -1
                // Example: target 123 present among the records sets mUnreadDataId to 123 so the
                // restore scrolls to it; absent, the unread id stays but auto-load is still turned
                // off below.
                if (mPaneInfo.type == PaneType.MYTWEET) {
                    targetStatusId = mPaneInfo.getParamAsLong("SEARCH_TARGET_STATUS_ID", -1L)
                    if (targetStatusId != -1L) {
                        var hit = false
                        for (tabRecord in tabRecordList) {
                            if (tabRecord.did == targetStatusId) {
                                hit = true
                                break
                            }
                        }
                        if (hit) {
                            MyLog.dd("found")
                            mUnreadDataId = targetStatusId
                        }
                    }
                }

            // Restore runs after notifyDataSetChanged so the searched mStatusList already holds
            // the new items.
            if (mUnreadDataId >= 0) {
                MyLog.d("DBLoadTask: [" + logTitle + "] \u521d\u671f\u4f4d\u7f6e\u5fa9\u5e30 did=" + mUnreadDataId)
                restoreInitialPosition(fragment, logTitle)
            }
            var autoLoad = true
            // A target id of anything but -1 disables auto-load whether or not it was found;
            // timeline panes also honour autoLoadAtStartup.
            if (targetStatusId != -1L) {
                MyLog.dd("\u524d\u5f8c\u30c4\u30a4\u30fc\u30c8\u691c\u7d22\u30e2\u30fc\u30c9\u306a\u306e\u3067\u81ea\u52d5\u30ea\u30ed\u30fc\u30c9\u3057\u306a\u3044(\u524d\u753b\u9762\u3067\u30ea\u30ed\u30fc\u30c9\u6e08)")
                autoLoad = false
            } else if (mPaneInfo.type == PaneType.TIMELINE) {
                if (!TPConfig.autoLoadAtStartup) {
                    autoLoad = false
                }
            }
            if (autoLoad) {
                // Auto reload only when this pane is the current tab
                fragment.mHandler.postDelayed({
                    val fennoRiaActivity = fragment.fennoRiaActivity
                    // Checked 300 ms later because the current pager index may change before the
                    // post runs.
                    if (fennoRiaActivity != null && fragment.mPositionInViewPager == fennoRiaActivity.getCurrentFragmentIndex()) {
                        fragment.onActivatedOnViewPager()
                    } else {
                        MyLog.d("\u30ab\u30ec\u30f3\u30c8\u30bf\u30d6\u3067\u306f\u306a\u3044\u306e\u3067\u30aa\u30fc\u30c8\u30ea\u30ed\u30fc\u30c9\u3057\u306a\u3044[" + fragment.paneTitle + "]")
                    }
                }, 300)
            }
        } else {
            // Nothing in the DB, so load from the server
            MyLog.d("DBLoadTask: [$logTitle] done : DB\u304c\u306a\u3044\u306e\u3067\u81ea\u52d5\u30ed\u30fc\u30c9\u3059\u308b")
            // After 100 ms the fragment's alive state is checked again, then the refresh indicator
            // is shown and onRefresh starts a server load.
            fragment.mHandler.postDelayed({
                if (!fragment.isFragmentAlive()) {
                    MyLog.d("DBLoadTask: [$logTitle] Fragment\u7d42\u4e86\u6e08\u307f\u306e\u305f\u3081\u30ad\u30e3\u30f3\u30bb\u30eb(3)")
                    return@postDelayed
                }
                fragment.setSwipeRefreshLayoutRefreshing(true)
                fragment.onRefresh()
            }, 100)
        }
        // Both the filled and empty branches reach these final steps, so the activity is notified
        // and the state is set done whichever branch ran.
        val fennoRiaInterface = fragment.fennoRiaActivity
        fennoRiaInterface?.onFennoRiaPageLoaded()
        fragment.mRecyclerView.requestFocus()
        fragment.dbLoadTaskState.setDone()
        MyLog.dd("DBLoadTask\u7d42\u4e86[" + fragment.paneTitle + "]")
    }
}
