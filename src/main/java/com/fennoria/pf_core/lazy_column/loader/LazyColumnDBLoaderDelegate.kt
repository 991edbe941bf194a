package com.fennoria.pf_core.lazy_column.loader

import androidx.lifecycle.viewModelScope
import com.fennoria.auth_api.AccountProvider
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabRecordToListDataConverter
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId
import com.fennoria.pf_core.lazy_column.LazyColumnScrollInfoUseCase
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.AccountChangeDetector
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class LazyColumnDBLoaderDelegate(
    private val viewModel: LazyColumnViewModel,
    private val mainActivityViewModel: MainActivityViewModelImpl,
) : KoinComponent {
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val accountProvider: AccountProvider by inject()
    private lateinit var accountChangeDetector: AccountChangeDetector
    private val tabRecordToListDataConverter: TabRecordToListDataConverter by inject()

    internal val logger = viewModel.logger
    private val pagerFragmentViewModel = viewModel.pagerFragmentViewModel
    private val mPaneInfo = pagerFragmentViewModel.paneInfo
    var mUnreadDataId: DataId? = null

    private fun getDidOfFirstNItem(
        didTabRecordItems: List<TabRecord>,
        startIndex: Int,
        maxCount: Int,
    ): ArrayList<String> {
        val didList = ArrayList<String>()
        var count = 0 // status と notification の個数
        for (index in startIndex until didTabRecordItems.size) {
            val item = didTabRecordItems[index]
            when (item.rowType) {
                RowType.BS_STATUS,
                RowType.BS_NOTIFICATION,
                RowType.MST_NOTIFICATION,
                -> {
                    didList.add(item.did.did)
                    count++
                }
                else -> {
                    // skip
                }
            }
            if (count > maxCount) {
                break
            }
        }
        return didList
    }

    private fun getLoadStartIndex(didTabRecordItems: List<TabRecord>, fullSize: Int, unreadDid: String?): Int {
        if (unreadDid.isNullOrEmpty()) {
            return 0
        }
        // まずstatus idから位置を逆引きする
        var unreadItemIndex = 0
        for (p in 0 until fullSize) {
            if (didTabRecordItems[p].did.did == unreadDid) {
                // 位置がわかったので未読の少し前あたりから読み込む
                unreadItemIndex = 0.coerceAtLeast(p - 10)
                break
            }
        }
        return unreadItemIndex
    }

    private suspend fun initialDelay() {
        // 初期遅延
        logger.dd { "delaying..." }
        delay(300)
        logger.dd { "start" }
    }

    private fun loadRawRecordsAfterIndex(
        didTabRecordItems: List<TabRecord>,
        startIndex: Int,
        maxCount: Int,
        rowType: RowType,
        storeLogic: (did: String, json: String) -> Unit,
    ) {
        val dids = getDidOfFirstNItem(didTabRecordItems, startIndex, maxCount)
        if (dids.size > 0) {
            loadRawRecordsAfterIndexByIds(rowType, dids, storeLogic)
        }
    }

    private fun restoreInitialPositionIn(newDidTabRecordItems: List<TabRecord>, originalDataId: DataId) {
        val originalItemFoundIndex = newDidTabRecordItems.indexOfFirst { it.did.did == originalDataId.did }
        logger.dd { "未読位置更新: originalItemFoundAt[$originalItemFoundIndex]" }
        if (originalItemFoundIndex != -1) {
            // 見つかったので元の位置に更新
            viewModel.updateScrollPositionToScreen(originalItemFoundIndex)
        }

        // 未読位置取得
        val unreadItemIndex = (originalItemFoundIndex - 1).coerceAtLeast(0)
        viewModel.mLastUnreadItemIndex = unreadItemIndex

        // 未読数更新
        mainActivityViewModel.setUnreadCount(pagerFragmentViewModel.paneInfo, unreadItemIndex)

        // 未読位置を少し上にシフトしておく
        if (originalItemFoundIndex >= 1) {
            viewModel.viewModelScope.launch {
                viewModel.shiftUpLittle()
            }
        }
    }

    suspend fun execute(func: suspend () -> Boolean) {
        if (!viewModel.dbLoadState.setRunning()) {
            logger.ww("多重実行防止のため終了")
            return
        }

        try {
            accountChangeDetector = AccountChangeDetector(accountProvider)

            initialDelay()

            val succeeded = func()

            if (!succeeded) {
                // 失敗
                return
            }
            viewModel.dbLoadState.setDone()
            logger.dd { "終了" }
        } catch (e: CancellationException) {
            logger.ww("cancellation detected: current state=${viewModel.dbLoadState}")
        }
    }

    suspend fun <T> load(func: suspend () -> T): T {
        val result = FragmentCoroutineUtil.dbLoading(
            pagerFragmentViewModel = pagerFragmentViewModel,
            onCancel = {
                logger.dd { "キャンセルされたので再実行用に NotYet に戻しておく" }
                viewModel.dbLoadState.setNotYet()
            },
        ) {
            withContext(Dispatchers.Main) {
                logger.dd { "start, dbLoadState[${viewModel.dbLoadState}]" }
                pagerFragmentViewModel.delayForInitialDBLoad(mainActivityViewModel)
                return@withContext func()
            }
        }
        val elapsed = pagerFragmentViewModel.elapsedSecSinceLastLoaded
        logger.dd { "elapsed[${elapsed}sec]" }
        return result
    }

    suspend fun loadRawRecords(
        newDidTabRecordItems: List<TabRecord>,
        fullSize: Int,
        rowType: RowType,
        storeLogic: (did: String, json: String) -> Unit,
    ) {
        // status, notification ごとにロード処理を呼ぶ
        // 未読位置の ID
        val did: String? = mUnreadDataId?.did

        // 未読位置取得
        val loadStartIndex = getLoadStartIndex(newDidTabRecordItems, fullSize, did)
        logger.dd { "load start cursor[$loadStartIndex]" }

        //---------------------------------------------------------------------
        // StatusId一覧のうち位置が決定したIDから毎回NItemsずつ生JSONデータを読み込む
        //---------------------------------------------------------------------

        yield()

        // 生JSONデータの取得
        loadRawRecordsAfterIndex(
            newDidTabRecordItems,
            loadStartIndex,
            20,
            rowType,
            storeLogic,
        )
    }

    // 指定したdidリスト(IN条件)の生JSONデータをロードする
    fun loadRawRecordsAfterIndexByIds(rowType: RowType, ids: List<String>, storeLogic: (did: String, json: String) -> Unit) {
        // 指定したStatusId(ids)の生JSONデータ取得
        val t0 = System.currentTimeMillis()
        val count = rawDataRepository.loadRawJsonList(rowType, ids, storeLogic)
        logger.ddWithElapsedTime("raw_data, loaded raw data[${mPaneInfo.tabKey}] [${count}items] elapsed[{elapsed}ms]", t0)
    }

    fun loadUnreadDataId(tabId: TabId) {
        val did = LazyColumnScrollInfoUseCase(pagerFragmentViewModel).loadScrollInfo()
        mUnreadDataId = if (did != null) DataId(did) else null
        logger.dd { "loaded unread did: mUnreadDataId[$mUnreadDataId] tabId[$tabId]" + " elapsed[{elapsed}ms]" }
    }

    /**
     * 画面に表示する項目に変換して置き換える
     */
    fun reflectToTimeline(tabRecords: List<TabRecord>, anyStatusMap: AnyStatusMap) {
        val t0 = System.currentTimeMillis()

        val list = LinkedList<ListData>()

        val usedUserIds = HashSet<String>()
        try {
            tabRecordToListDataConverter.convert(tabRecords, list, usedUserIds, anyStatusMap)
        } catch (e: Exception) {
            logger.ee(e)
        }

        logger.ddWithElapsedTime("TabRecords to ListData: {elapsed}ms [" + tabRecords.size + "objects] list[" + list.size + "]", t0)

        // 画面表示
        viewModel.replaceItems(list)
    }

    /**
     * 画面表示用リストデータを更新する（自動更新からのDBロード処理）
     */
    fun reflectToTimelineWithReplaceKeepPosition(list: List<TabRecord>?, anyStatusMap: AnyStatusMap) {
        if (list.isNullOrEmpty()) {
            logger.ww("DBがないので処理不要(自動更新からのDBロードなので本来はあり得ないルート)")
            return
        }

        // 事前にリストに存在するIDと、既読フラグをMapに保持
        val idsInCurrentList = viewModel.listItems.value.associate { it.id to it.readStatus }

        // 置き換える
        logger.dd { "▼自動更新からのDBロードなので置き換える" }
        reflectToTimeline(list, anyStatusMap)

        // 既読フラグを復元する
        viewModel.listItems.value.forEach {
            val status = idsInCurrentList[it.id]
            if (status == null) {
                // 元の IDリスト にはなかったので、先頭の未読項目かチェック
                if (it.type == ListData.Type.BS_STATUS) {
                    it.readStatus = ListData.ReadStatus.Unread
                }
            } else {
                // 既読フラグを戻す
                it.readStatus = status
            }
        }
    }

    /**
     * dbLoadState を走行直前の状態へ戻す
     */
    fun restoreDBLoadStateIfAccountIdChanged(): Boolean {
        // ステータス戻し
        if (accountChangeDetector.isAccountIdChanged()) {
            logger.dd { "再実行用にステータスを戻す dbLoadState[${viewModel.dbLoadState}]" }
            viewModel.dbLoadState.setNotYet()
            return true // 再実行させる
        }
        return false
    }

    /**
     * DBロード終了に伴って、初期位置・未読位置の復元を実行する
     */
    fun restoreInitialPosition(tabRecords: List<TabRecord>) {
        // 初期位置復元
        logger.dd { "mUnreadDataId[$mUnreadDataId]" }
        if (mUnreadDataId != null) {
            logger.dd { "初期位置復元 did=$mUnreadDataId" }
            restoreInitialPositionIn(tabRecords, mUnreadDataId!!)
        }
    }

    suspend fun startInitialFetcher() {
        logger.dd { "done : DBがないので自動ロードする" }

        // Sleep後にFetch
        delay(100)

        logger.dd { "自動ロード開始" }
        viewModel.refresh()
    }

    fun startNewDataFetcher() {
        viewModel.viewModelScope.launch {
            delay(300)
            if (viewModel.pagerFragmentViewModel.isCurrentFragment(mainActivityViewModel.getCurrentTab())) {
                // カレントタブの場合はオートロードする
                logger.dd { "オートロード開始(仮想タブ切替)" }
                viewModel.tabChangedLogic()
            } else {
                logger.dd { "カレントタブではないのでオートロードしない" }
            }
        }
    }
}
