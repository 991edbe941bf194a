/*
 * Holds the display rows of one timeline pane in mStatusList, a mix of status rows and special
 * rows such as pagers, together with mLoadedIdSet, the IDs of the statuses shown.
 * StatusListOperationDelegate receives these same two collections, so edits made through it and
 * edits made here act on shared state. The view learns of changes through the SingleLiveEvent
 * fields, either as a full refresh, a single index or a list of indices. onCreate must run first,
 * because logger, dbLoadState and the database save methods all read pagerFragmentViewModel.
 */
package com.fennoria.timeline_fragment_impl.timeline

import android.app.Application
import android.content.Context

import androidx.lifecycle.a_2
import androidx.lifecycle.d0_2
import androidx.lifecycle.m0_2
import androidx.lifecycle.u0_2

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.TranslatedText
import com.fennoria.shared_core.lifecycle.SingleLiveEvent
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentViewModel
import com.fennoria.timeline_fragment_impl.DBLoadState
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.usecase.FirstRTOnlyModeDelegate
import com.fennoria.timeline_fragment_impl.usecase.StatusListOperationDelegate

import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList

import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

import fc.inject
import mc.b_2

import twitter4j.Status
import twitter4j.TwitterObjectFactory

/**
 * タイムライン画面用ViewModel
 *
 *  以下のデータが保持される
 *
 *    * mStatusList(LinkedList)
 *      * パネル用の表示データ全体（ツイートだけではなくてヘッダやフッタなどの特殊行も含む）
 */
class TimelineFragmentViewModelImpl(application: Application, handle: m0_2)
    : a_2(application), TimelineFragmentViewModel, fc.a_2 {

    private val tabDataStore: TabDataStore by inject { b_2.b(logger) }
    private val rawDataRepository: RawDataRepository by inject { b_2.b(logger) }

    /**
     * Reads the lateinit pagerFragmentViewModel, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    val logger: MyLogger by lazy {
        pagerFragmentViewModel.logger
    }

    var disableRetweets: d0_2<Boolean> = handle.g("disableRetweets")

    private val firstRTOnlyModeDelegate by lazy { FirstRTOnlyModeDelegate(this) }

    private val mLastRecyclerViewDataIdLD: d0_2<Long> = handle.g("LastRecyclerViewDataId")
    /**
     * Falls back to -1 when no value is held, the same marker lastItemDataId uses for "no id".
     */
    val mLastRecyclerViewDataId: Long
        get() = mLastRecyclerViewDataIdLD.value ?: -1L

    private val mLastRecyclerViewYLD: d0_2<Int> = handle.g("LastRecyclerViewY")
    /**
     * Falls back to 0 when no value is held.
     */
    val mLastRecyclerViewY: Int
        get() = mLastRecyclerViewYLD.value ?: 0

    val lastItemDataId: Long
        get() {
            // 末尾から3つまで見て（末尾はPagerかもしれないので）、idがあればそれを返す
            val lastPosition = statusListSize - 1
            // With 10 rows this checks indices 9, 8 and 7. With 1 row it checks 0 and then stops
            // at -1, because getStatusList returns null there. With an empty list it stops at
            // once, and the getter returns -1.
            for (i in lastPosition downTo (lastPosition - 2)) {
                val data = getStatusList(i) ?: break
                // Rows whose id is -1 are skipped along with pager rows, so only a row with a real
                // id is returned.
                if (data.id != -1L && data.type != ListData.Type.PAGER) {
                    return data.id
                }
            }
            return -1
        }

    /////////////////////////////////////////////////////////////////////////
    // オペレーションデリゲート

    val statusListOperator: StatusListOperationDelegate by lazy {
        // Gets the same list and set instances, not copies. It is created on first access, and
        // that access needs onCreate to have run, because it reads logger.
        StatusListOperationDelegate(mStatusList, mLoadedIdSet, logger, u0_2.a(this))
    }

    /////////////////////////////////////////////////////////////////////////
    // 表示データ

    /**
     * パネル用の表示データ
     *
     *  ツイートだけではなくてヘッダやフッタなどの特殊行も含む
     */
    val mStatusList = LinkedList<ListData>()

    // 表示されているツイートのIDセット
    val mLoadedIdSet = HashSet<Long>()

    /**
     * Created on first use. Like logger, it needs pagerFragmentViewModel to be set.
     */
    val dbLoadState by lazy {
        DBLoadState(pagerFragmentViewModel.logger)
    }

    ///////////////////////////////////////////////////////////

    val reloadEvent = SingleLiveEvent<Unit>()

    /**
     * call() sends it with no value, meaning a full refresh. setValue(index) carries one row
     * index.
     */
    val listDataChanged = SingleLiveEvent<Int>()

    val listUpdatedIndexes =
        SingleLiveEvent<ArrayList<Int>>() // つぶやきのインデックスだけ更新したときに対象リスト
    private val doScrollUp = SingleLiveEvent<Unit>()
    private val doScrollDown = SingleLiveEvent<Unit>()
    private val doScrollToTopOrReload = SingleLiveEvent<Unit>()

    /**
     * Assigned only in onCreate.
     */
    override lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
        private set

    // クイック翻訳用連想配列
    //   key: status.id, value: translated text
    override val translatedTextByMLKitMap by lazy { HashMap<Long, TranslatedText>() }
    override val translatedTextByGoogleCloudMap by lazy { HashMap<Long, TranslatedText>() }
    override val translatedTextByDeepLMap by lazy { HashMap<Long, TranslatedText>() }

    /**
     * Removes only the first STATUS row with this id; rows of other types with the same id stay.
     * No change event is fired here, so callers that need a redraw must notify.
     */
    fun deleteStatus(statusId: Long) {
        val index = mStatusList.indexOfFirst {
            it.type == ListData.Type.STATUS && it.id == statusId
        }
        if (index != -1) {
            mStatusList.removeAt(index)
            mLoadedIdSet.remove(statusId)
        }
    }

    override val debugInfo: String
        get() {
            var debugInfo = ""
            debugInfo += "StatusList count: $statusListSize\n"
            debugInfo += "StatusCache count: ${DBCache.sStatusCache.j()}\n"
            return debugInfo
        }

    val mediaOnlyModeUpdated = SingleLiveEvent<Unit>()

    override var mMediaOnlyMode = false

    /**
     * Each status row is compared using the id from getRetweetedStatusOrStatus. Rows that are not
     * StatusListData, or that have no status, are skipped.
     */
    fun findStatusItemPosition(statusId: Long): Int {
        mStatusList.forEachIndexed { index, data ->
            val status = (data as? StatusListData)?.status ?: return@forEachIndexed

            if (getRetweetedStatusOrStatus(status).id == statusId) {
                return index
            }
        }
        return -1
    }

    val context: Context
        get() = getApplication<Application>().applicationContext

    fun onCreate(pagerFragmentViewModel: PagerFragmentViewModelImpl) {
        this.pagerFragmentViewModel = pagerFragmentViewModel

        if (pagerFragmentViewModel.paneType.isFirstRTOnlyModeAvailable) {
            // first RT only mode を使う場合のみ初期化
            firstRTOnlyModeDelegate.loadFirstRTOnlyMode()
        }
    }

    fun saveToDatabaseForDeleteAction(status: Status) {
        val startTime = System.currentTimeMillis()
        // With no tab id, it returns before deleting and logs nothing.
        val tabId = pagerFragmentViewModel.tabIdOrCreate ?: return
        val recordCount = tabDataStore.deleteStatusRecord(tabId, status.id)
        logger.ddWithElapsedTime("deleted [${pagerFragmentViewModel.paneInfo.tabKey}] tabid=[${tabId}][${recordCount}records] elapsed[{elapsed}ms]", startTime)
    }

    fun saveToDatabaseForReplaceAction(status: Status) {
        val startTime = System.currentTimeMillis()
        // When no raw JSON is available for the status, nothing is stored, but the elapsed time is
        // still logged.
        val jsonRawData = TwitterObjectFactory.getRawJSON(status)
        if (jsonRawData != null) {
            // ステータスのJSONデータを保存
            rawDataRepository.saveStatusJson(status.id, jsonRawData)
        }
        logger.ddWithElapsedTime("raw_data saved [${pagerFragmentViewModel.paneInfo.tabKey}] elapsed[{elapsed}ms]", startTime)
    }

    override fun notifyListDataChangedWithComplementaryRendering(list: ArrayList<Int>) {
        // Only the rows at these indices are meant to be redrawn.
        listUpdatedIndexes.setValue(list)
    }

    override fun notifyListDataChanged() {
        MyLog.dd("do notify from " + MyLog.callerMethodName)
        listDataChanged.call()
    }

    override fun notifyListDataChanged(index: Int) {
        MyLog.dd("do notify [$index] from " + MyLog.callerMethodName)
        listDataChanged.setValue(index)
    }

    // PagerTypeだったらロード中でなくす
    fun setAllPagerObjectsNotLoading(targetType: ListData.Type) {
        val indexList = ArrayList<Int>()
        // Only rows of targetType that are currently loading are reset, and their indices are
        // collected.
        for ((index, data) in (mStatusList).withIndex()) {
            if (data.type == targetType) {
                // Loadingを消して元に戻す
                if (data.getPagerLoading()) {
                    logger.dd("ページャを元に戻す: index[$index]")
                    data.setPagerLoading(false)
                    // リスト追加分のみ再描画しさえすればいいようにメモっておく
                    indexList.add(index)
                }
            }
        }
        // Sends no event when no pager changed.
        if (indexList.isNotEmpty()) {
            notifyListDataChangedWithComplementaryRendering(indexList)
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    override fun getStatusList(index: Int): ListData? {
        // Returns null for an out-of-range index instead of throwing. lastItemDataId and
        // isNextPositionStatus rely on this to stop at the list edges.
        return if (index in 0 until statusListSize) {
            mStatusList[index]
        } else null
    }

    override val statusListSize: Int
        get() = mStatusList.size

    fun isNextPositionStatus(listIndex: Int): Boolean {
        // Example: listIndex 3 needs a size of at least 5, so that index 4 exists and can be
        // checked for type STATUS.
        return statusListSize >= listIndex + 2
                && getStatusList(listIndex + 1)?.type == ListData.Type.STATUS
    }

    override fun toggleMediaOnlyMode() {
        // The flag is flipped before the event fires, so observers read the new value.
        mMediaOnlyMode = !mMediaOnlyMode
        mediaOnlyModeUpdated.call()
    }

    override fun getMShowFirstRTOnlyMode(): Boolean {
        // Reading this creates the delegate if needed, even when onCreate did not load first RT
        // only mode for this pane type.
        return firstRTOnlyModeDelegate.mShowFirstRTOnlyMode
    }

    override fun toggleFirstRTOnlyMode() {
        firstRTOnlyModeDelegate.toggleFirstRTOnlyMode()
    }

    override fun getDoScrollUp(): SingleLiveEvent<Unit> {
        return doScrollUp
    }

    override fun getDoScrollDown(): SingleLiveEvent<Unit> {
        return doScrollDown
    }

    override fun getDoScrollToTopOrReload(): SingleLiveEvent<Unit> {
        return doScrollToTopOrReload
    }
}
