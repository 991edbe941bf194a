/*
 * Runs the lifecycle, adapter, reload and list-editing logic for a PagerFragmentImpl, reading and
 * writing the fragment's own fields directly. The status list, loaded-id set and list operator
 * live in SharedTimelineFragmentViewModel, so this class itself keeps only the adapter reference,
 * the saved scroll info and the current dialog. Scroll info is read from the Bundle in onCreate,
 * refreshed in onSaveInstanceState and applied in doResumeLogic, which onStart schedules after
 * deciding whether the adapter must be rebuilt. onStop clears mAdapter, which forces the next
 * resume to call createAdapter. Reload requests go through doReload, which calls the fragment's
 * onRefresh only when no refresh is showing.
 */
package com.fennoria.pf_timeline.lists

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.ScrollPosTypeForNewFetch
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.SharedTimelineFragmentViewModel
import com.fennoria.pf_core.StatusListOperationDelegate
import com.fennoria.pf_timeline.R
import com.fennoria.pf_timeline.usecase.ForceReloadUseCase
import com.fennoria.core.C
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.ChatteringChecker

import java.util.HashSet
import java.util.LinkedList

import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ListsFragmentDelegate(
    val f: PagerFragmentImpl,
    private val sharedViewModel: SharedTimelineFragmentViewModel
) {
    /**
     * Null until the caller's createAdapter sets it and again after onStop; while null,
     * notifyListDataChanged only logs a warning and doResumeLogic rebuilds the adapter.
     */
    var mAdapter: RecyclerView.Adapter<*>? = null
    /**
     * These getters read the shared view model on every access, so replaceStatusList edits the
     * view model's list and set in place rather than a copy held here.
     */
    val mStatusList: LinkedList<ListData>
        get() = sharedViewModel.mStatusList
    val statusListOperator: StatusListOperationDelegate
        get() = sharedViewModel.statusListOperator
    val mLoadedIdSet: HashSet<String>
        get() = sharedViewModel.mLoadedIdSet

    private val logger: MyLogger = f.logger
    private val mainActivityViewModel: MainActivityViewModelImpl = f.mainActivityViewModel

    val mClickChatteringChecker = ChatteringChecker(1000L) // クリックの連打チェック

    /**
     * Starts as a default ScrollInfo and is replaced from the Bundle in onCreate or from the live
     * RecyclerView in onSaveInstanceState; restoreScrollPos passes it to the presenter.
     */
    private var si = RecyclerViewScrollInfoHelper.ScrollInfo()

    ///////////////////////////////////////////////////////////////////////////
    // ライフサイクルイベント
    ///////////////////////////////////////////////////////////////////////////

    private fun getLogDumpText(): String {
        return "[${System.currentTimeMillis() - C.sStartedAt}ms] mStatusList[${mStatusList.size}], si.pos[${si.pos}]"
    }

    fun onCreate(savedInstanceState: Bundle?) {
        // A Bundle exists only when the fragment is recreated, so a first creation keeps the
        // default scroll info.
        if (savedInstanceState != null) {
            // 復元
            logger.dd("再生成なのでデータを取得する")
            logger.dd("取得前 si[${si.pos}, ${si.y}]")
            si.restoreFromBundle(savedInstanceState)
            logger.dd("取得後 si[${si.pos}, ${si.y}]")
        }
    }

    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        logger.dd("!!", getLogDumpText())

        val view = inflater.inflate(R.layout.fragment_timeline, container, false)

        // Assigning the swipe layout and RecyclerView here is what later f.mSwipeRefreshLayout!!
        // uses rely on, so onCreateView must run before onViewCreated and doReload's refresh
        // handling.
        f.mSwipeRefreshLayout = view.findViewById<View>(R.id.refresh) as SwipeRefreshLayout

        // RecyclerView 設定
        f.mRecyclerViewPresenter.mRecyclerView = view.findViewById<View>(R.id.list) as RecyclerView
        f.mRecyclerViewPresenter.setupRecyclerView(f.activity)
        f.mRecyclerViewPresenter.setupSwipeRefreshLayoutConfig(f.mSwipeRefreshLayout!!, f.activity)

        // 検索用領域を閉じる
        view.findViewById<View>(R.id.search_area_opened)!!.visibility = View.GONE
        view.findViewById<View>(R.id.search_area_closed)!!.visibility = View.GONE

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        return view
    }

    fun onViewCreated(setViewModelEvents: () -> Unit) {
        logger.dd("!!", getLogDumpText())

        // スワイプ更新
        f.mSwipeRefreshLayout!!.setOnRefreshListener(f)

        // 遅延して初期設定を行う
        f.viewLifecycleOwner.lifecycleScope.launch {
            // Runs in the view lifecycle's scope, so the delayed setup is cancelled if the view is
            // destroyed within these 100 ms.
            delay(100)
            setupDelayed(setViewModelEvents)
        }
    }

    private fun setupDelayed(setViewModelEvents: () -> Unit) {
        val startTime = System.currentTimeMillis()
        logger.d("setupDelayed: start ----------------------------------------")
        logger.ddWithElapsedTime("startupseq[{elapsed}ms] start", C.sStartedAt)

        // ピンチイン・ピンチアウトの設定とタッチ位置の保存
        f.mRecyclerViewPresenter.setupTouchListenerForPinchInOutAndSaveTouchPosition(f)
        logger.dWithElapsedTime("startupseq[{elapsed}ms] pinch in/out setup", C.sStartedAt)

        // イベントハンドラ設定
        setViewModelEvents()
        // The caller's events are registered before the shared view model's events for this
        // fragment.
        sharedViewModel.setVideModelEvents(f)
        logger.dWithElapsedTime("startupseq[{elapsed}ms] set view model events", C.sStartedAt)

        logger.dWithElapsedTime("setupDelayed: end ---------------------------------------- [{elapsed}ms]", startTime)
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] end", C.sStartedAt)
    }

    fun onStart(createAdapter: () -> Unit) {
        logger.dd("!!", "------------------------------ ${getLogDumpText()}, stopped[${f.mStopped}] ")

        // stopの状態だったかどうかを変数に退避しておく
        val stopped = f.mStopped

        f.launch {

            // 念の為 10ms 待つ
            delay(10)

            doResumeLogic(stopped, createAdapter)
        }
    }

    fun doResumeLogic(stopped: Boolean, createAdapter: () -> Unit) {
        val startTime = System.currentTimeMillis()
        // The fragment can lose its activity during the delay, and the presenter calls below take
        // f.activity.
        if (f.activity == null) {
            logger.ww("activity is null")
            return
        }
        logger.dd("!!", "------------------------------${getLogDumpText()} resume[$stopped]")

        // リスト再構築
        if (mAdapter != null && (!stopped || f.mRecyclerViewPresenter.mRecyclerView.adapter === mAdapter)) {
            // onStopからの遷移ではない、またはすでにlistAdapterが有効な場合は何もしない
            logger.dd("no need to create adapter" +
                    " sameAdapter[${f.mRecyclerViewPresenter.mRecyclerView.adapter === mAdapter}]")
        } else {
            // リストの再描画
            (createAdapter)()
        }

        // Scroll position is restored whether or not the adapter was rebuilt.
        restoreScrollPos()

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        logger.iiWithElapsedTime("done[{elapsed}ms]", startTime)
    }

    fun onStop() {
        logger.dd("!!", getLogDumpText())
        // リストデータ・アダプターをクリア
        mAdapter = null

        // リフレッシュ状態表示をリセットして終了を知らせる
        logger.dd("バックグラウンドになるのでローディング表示を戻す")
        f.setSwipeRefreshLayoutRefreshing(false)

        logger.dd("!!", "============================== done")
    }

    fun onSaveInstanceState(outState: Bundle) {
        // RecyclerViewが初期化済みの場合だけ、スクロール情報を保存する
        if (f.mRecyclerViewPresenter.initialized) {
            val helper = RecyclerViewScrollInfoHelper(logger)
            si = helper.getScrollInfo(f.mRecyclerViewPresenter.mRecyclerView) // 最後の表示位置
            si.saveToBundle(outState)
        }
    }

    fun onDestroy() {
        logger.dd("!!", getLogDumpText())
        // リスナー削除
        f.mRecyclerViewPresenter.clearOnScrollListeners()
    }

    ///////////////////////////////////////////////////////////////////////////
    // アダプタ
    ///////////////////////////////////////////////////////////////////////////

    @SuppressLint("NotifyDataSetChanged")
    fun notifyListDataChanged() {
        logger.dd("do notify from ${MyLog.getCallerMethodName()}")

        val adapter = mAdapter
        if (adapter != null) {
            adapter.notifyDataSetChanged()
        } else {
            logger.ww("adapter is null")
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // リスナー, Proxy
    ///////////////////////////////////////////////////////////////////////////

    fun onRecyclerViewItemLongClickLogic(data: ListData, position: Int): Boolean {
        // Returning false during a pinch zoom leaves the long press unconsumed so it does not
        // interrupt the gesture.
        if (f.mMultiTouchZoomingFlag) {
            return false
        }

        val listType = data.type
        val id = data.id
        val recordId = data.recordId
        logger.ii("▼リスト長押し [$listType], [$position], [$id][$recordId]")

        // Besides logging, the long press is only consumed here; no action is taken on the item.
        return true // 消費
    }

    fun onClickBottomToolbarButton(
        buttonFunction: BottomToolbarFunction
    ): Boolean {
        // RELOAD acts as a toggle via onClickToolbarUpdateButton; unhandled functions return false
        // so the caller can handle them.
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> {
                onClickToolbarUpdateButton()
            }
            BottomToolbarFunction.SCROLL_TO_TOP -> {
                f.pagerFragmentViewModel.scrollToTop()
                true
            }
            BottomToolbarFunction.SCROLL_TO_BOTTOM -> {
                f.pagerFragmentViewModel.scrollToBottom()
                true
            }
            else -> false
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 更新
    ///////////////////////////////////////////////////////////////////////////

    fun doCancelTask() {
        // Does nothing when no job is running, so repeated cancels do not reset the UI or fire the
        // toolbar event.
        if (!f.pagerFragmentViewModel.isCurrentJobRunning()) {
            return
        }
        f.pagerFragmentViewModel.clearCurrentJobInfo()
        f.setSwipeRefreshLayoutRefreshing(false)
        notifyListDataChanged()
        mainActivityViewModel.bottomToolbarLoadingStateUpdated.call() // ツールバー表示更新
    }

    fun doForceReload(): Boolean {
        // リロード（キャッシュ削除後）：キャッシュファイルを削除
        f.viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                ForceReloadUseCase.deleteAccountCacheFile(f.paneInfo, f)
                logger.dd("cache file deleted")
            }

            // 通常の更新開始
            f.doReload()
        }
        return true
    }

    fun doReload() {
        // When a refresh is already showing, onRefresh is skipped so a second reload does not
        // start.
        if (f.mSwipeRefreshLayout != null && !f.mSwipeRefreshLayout!!.isRefreshing) {
            logger.dd("start")
            f.onRefresh()
        } else {
            // リロード中は何もしない
            logger.dd("cancel")
        }

        // Runs in both branches, so the indicator is shown even when onRefresh is skipped.
        f.setSwipeRefreshLayoutRefreshing(true)
    }

    ///////////////////////////////////////////////////////////////////////////
    // RecyclerView追加更新関連
    ///////////////////////////////////////////////////////////////////////////

    fun restoreScrollPos() {
        f.mRecyclerViewPresenter.restoreScrollPos(f.activity, si)
    }

    ///////////////////////////////////////////////////////////////////////////
    // ステータス追加・削除
    ///////////////////////////////////////////////////////////////////////////

    fun replaceStatusList(statusList: List<ListData>, insertAtIndex: Int): Int {
        // Inserts new items in order from insertAtIndex, skipping ids already loaded; the trailing
        // spacer is removed first and added again after. Example: insertAtIndex 3 with A, B, C
        // where B's id is already in mLoadedIdSet puts A at 3 and C at 4 and returns 1. A repeated
        // id within statusList is also skipped, since each inserted id is added to the set at
        // once.
        var it = insertAtIndex

        statusListOperator.removeLastDummySpacer()

        var dupCount = 0
        statusList.forEach { status ->
            // 重複チェック
            if (mLoadedIdSet.contains(status.id)) {
                logger.dd(" 重複:" + status.id)
                dupCount++
            } else {
                mStatusList.add(it, status)
                mLoadedIdSet.add(status.id)

                // The index advances only for inserted items, so skipped duplicates leave no gaps.
                it++
            }
        }

        statusListOperator.addDummySpacer(2.0)

        return dupCount
    }

    ///////////////////////////////////////////////////////////////////////////
    // ViewPager 関連
    ///////////////////////////////////////////////////////////////////////////

    fun onActivatedOnViewPager() {
        logger.dd("start")

        // フローティングボタンを隠す
        f.view?.findViewById<View>(R.id.floating_command_button)?.visibility = View.GONE

        mainActivityViewModel.setFabType(MainActivityViewModelImpl.FabType.AddIcon)
    }

    private var mCurrentIconDialog: IconAlertDialog? = null
    /**
     * Dismisses only the dialog last passed to setCurrentDialog and forgets it, so a second call
     * does nothing.
     */
    fun safeCloseCurrentDialog() {
        mCurrentIconDialog?.dismiss()
        mCurrentIconDialog = null
    }

    fun setCurrentDialog(dialog: IconAlertDialog) {
        this.mCurrentIconDialog = dialog
    }

    private fun onClickToolbarUpdateButton(): Boolean {
        // The same button cancels a running job or starts a reload.
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            // キャンセル要求
            doCancelTask()
        } else {
            logger.d("▼onClickToolbarUpdateButton: リロードボタンによるリロード開始")

            // Unless the config says to keep the position, the list jumps to the top before the
            // reload starts.
            if (TPConfig.scrollPosTypeForNewFetch != ScrollPosTypeForNewFetch.Keep) {
                f.pagerFragmentViewModel.scrollToTop()
            }

            // リロード開始
            doReload()
        }

        return true
    }
}
