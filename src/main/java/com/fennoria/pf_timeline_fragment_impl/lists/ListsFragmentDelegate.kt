/*
 * Runs the lifecycle, list and toolbar behaviour of a pager fragment that shows ListData rows,
 * acting on the fragment f's views, presenter and coroutine scopes. onCreate restores the saved
 * scroll position. onCreateView wires the layout into f's RecyclerView presenter, and
 * onViewCreated defers the touch and event setup by 100 ms. onStart defers doResumeLogic by 10 ms,
 * which rebuilds the adapter when needed and then restores the scroll position. The row list and
 * the set of loaded ids live in sharedViewModel, and replaceStatusList inserts into them without
 * duplicates; toolbar presses and list renames are handled here as well.
 */
package com.fennoria.pf_timeline_fragment_impl.lists

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.core.C
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.SharedTimelineFragmentViewModel
import com.fennoria.pf_timeline_fragment_impl.usecase.ForceReloadUseCase
import com.fennoria.pf_timeline_fragment_impl.usecase.StatusListOperationDelegate
import com.fennoria.shared_core.util.ChatteringChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.LinkedList
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

/**
 * Besides the adapter, the dialog reference and scrollInfo, this class keeps no state of its own;
 * mStatusList, mLoadedIdSet and statusListOperator read through to sharedViewModel.
 */
class ListsFragmentDelegate(
    val f: PagerFragmentImpl,
    private val sharedViewModel: SharedTimelineFragmentViewModel
) {
    private val logger = f.logger

    fun onCreate(savedInstanceState: Bundle?) {
        // 再生成時はデータを復元
        if (savedInstanceState != null) {
            // Only a recreated fragment gets a non-null bundle, so only then is scrollInfo filled
            // before onStart's doResumeLogic calls restoreScrollPos.
            logger.dd("再生成なのでデータを取得する")
            logger.dd("取得前 si[${scrollInfo.pos}, ${scrollInfo.y}]")

            // scroll info
            scrollInfo.restoreFromBundle(savedInstanceState)

            logger.dd("取得後 si[${scrollInfo.pos}, ${scrollInfo.y}]")
        }
    }

    /**
     * Must run before onViewCreated and the delayed setup, which dereference f.mSwipeRefreshLayout
     * with !! and use the RecyclerView assigned here.
     */
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        logger.dd("!!", getLogDumpText())

        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_timeline, container, false)

        f.mSwipeRefreshLayout = rootView.findViewById<View>(R.id.refresh) as SwipeRefreshLayout

        // The presenter's RecyclerView has to be assigned before setupRecyclerView and
        // setupSwipeRefreshLayoutConfig, which configure that view.
        f.mRecyclerViewPresenter.mRecyclerView = rootView.findViewById<View>(R.id.list) as RecyclerView
        f.mRecyclerViewPresenter.setupRecyclerView(f.activity)
        f.mRecyclerViewPresenter.setupSwipeRefreshLayoutConfig(f.mSwipeRefreshLayout!!, f.activity)

        // 検索エリアは非表示にする
        rootView.findViewById<View>(R.id.search_area_opened).visibility = View.GONE
        // Both the opened and the closed states of the search area are hidden, so neither appears
        // in this pane.
        rootView.findViewById<View>(R.id.search_area_closed).visibility = View.GONE

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        return rootView
    }

    /**
     * setViewModelEvents is not called here but handed to setupDelayed; the launch runs in the
     * view lifecycle scope, so it is cancelled if the view is destroyed within the 100 ms.
     */
    fun onViewCreated(setViewModelEvents: () -> Unit) {
        logger.dd("!!", getLogDumpText())

        // スワイプリスナー登録
        f.mSwipeRefreshLayout!!.setOnRefreshListener(f)

        f.viewLifecycleOwner.lifecycleScope.launch {
            delay(100)
            setupDelayed(setViewModelEvents)
        }
    }

    /**
     * Order is pinch listener first, then the caller's events, then sharedViewModel's events bound
     * to f; t times this method alone, while C.sStartedAt gives time since startup.
     */
    private fun setupDelayed(setViewModelEvents: () -> Unit) {
        val t = System.currentTimeMillis()
        logger.d("setupDelayed: start ----------------------------------------")

        // Pinch in/out
        logger.ddWithElapsedTime("startupseq[{elapsed}ms] start", C.sStartedAt)
        f.mRecyclerViewPresenter.setupTouchListenerForPinchInOutAndSaveTouchPosition(f)
        logger.dWithElapsedTime("startupseq[{elapsed}ms] pinch in/out setup", C.sStartedAt)

        // setup view model events
        setViewModelEvents()
        sharedViewModel.setVideModelEvents(f)
        logger.dWithElapsedTime("startupseq[{elapsed}ms] set view model events", C.sStartedAt)

        logger.dWithElapsedTime("setupDelayed: end ---------------------------------------- [{elapsed}ms]", t)
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] end", C.sStartedAt)
    }

    @Suppress("LocalVariableName")
    fun onStart(createAdapter: () -> Unit) {
        logger.dd("!!", "------------------------------ ${getLogDumpText()}, stopped[${f.mStopped}] ")
        // f.mStopped is read now, before the 10 ms delay, so doResumeLogic sees whether this start
        // followed a stop even if the flag changes meanwhile.
        val __stopped = f.mStopped
        f.launch {
            delay(10)
            doResumeLogic(__stopped, createAdapter)
        }
    }

    fun doResumeLogic(__stopped: Boolean, createAdapter: () -> Unit) {
        val t = System.currentTimeMillis()

        // Because of the delay the fragment may have lost its activity; returning here skips both
        // the adapter check and the scroll restore.
        if (f.activity == null) {
            logger.ww("activity is null")
            return
        }

        logger.dd("!!", "------------------------------${getLogDumpText()} resume[$__stopped]")

        // Example: the first start has no adapter, so one is created; onStop nulls mAdapter, so
        // every start after a stop also creates one; a start with an existing adapter skips
        // creation.
        if (mAdapter == null || (__stopped && f.mRecyclerViewPresenter.mRecyclerView.adapter != mAdapter)) {
            createAdapter()
        } else {
            logger.dd("no need to create adapter sameAdapter[${f.mRecyclerViewPresenter.mRecyclerView.adapter == mAdapter}]")
        }

        // Runs after the adapter decision, using scrollInfo from onCreate or the last
        // onSaveInstanceState.
        restoreScrollPos()

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        logger.iiWithElapsedTime("done[{elapsed}ms]", t)
    }

    fun restoreScrollPos() {
        f.mRecyclerViewPresenter.restoreScrollPos(f.activity, scrollInfo)
    }

    /**
     * Dropping mAdapter forces the next doResumeLogic to call createAdapter, and the refresh
     * indicator is turned off.
     */
    fun onStop() {
        logger.dd("!!", getLogDumpText())

        // アダプタを破棄する
        mAdapter = null

        logger.dd("バックグラウンドになるのでローディング表示を戻す")
        f.setSwipeRefreshLayoutRefreshing(false)

        logger.dd("!!", "============================== done")
    }

    fun onDestroy() {
        logger.dd("!!", getLogDumpText())
        f.mRecyclerViewPresenter.clearOnScrollListeners()
    }

    @Suppress("SameParameterValue")
    fun onRecyclerViewItemLongClickLogic(status: ListData, position: Int): Boolean {
        if (f.mMultiTouchZoomingFlag) {
            return false
        }

        logger.ii("▼リスト長押し [${status.type}], [$position], [${status.id}][${status.recordId}]")

        return true
    }

    // scroll position
    private var scrollInfo = RecyclerViewScrollInfoHelper.ScrollInfo()

    /**
     * scrollInfo is replaced and written only once the presenter is initialized; before that
     * nothing goes into outState and the old scrollInfo is kept.
     */
    fun onSaveInstanceState(outState: Bundle) {
        if (f.mRecyclerViewPresenter.initialized) {
            scrollInfo = RecyclerViewScrollInfoHelper(logger).getScrollInfo(f.mRecyclerViewPresenter.mRecyclerView)
            scrollInfo.saveToBundle(outState)
        }
    }

    private fun getLogDumpText(): String {
        return "[${System.currentTimeMillis() - C.sStartedAt}ms] mStatusList[${mStatusList.size}], si.pos[${scrollInfo.pos}]"
    }

    private val mainActivityViewModel: MainActivityViewModelImpl = f.mainActivityViewModel
    val statusListOperator: StatusListOperationDelegate
        get() = sharedViewModel.statusListOperator
    val mClickChatteringChecker = ChatteringChecker(1000)
    /**
     * The reload button toggles: with a job running it cancels, otherwise it scrolls to the top
     * and reloads; it always reports the press as handled.
     */
    private fun onClickToolbarUpdateButton(): Boolean {
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            doCancelTask()
        } else {
            logger.d("▼onClickToolbarUpdateButton: リロードボタンによるリロード開始")
            f.pagerFragmentViewModel.scrollToTop()
            doReload()
        }
        return true
    }

    /**
     * Does nothing when no job runs; otherwise clears the job, stops the indicator, redraws the
     * rows and signals the bottom toolbar's loading state.
     */
    fun doCancelTask() {
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            f.pagerFragmentViewModel.clearCurrentJobInfo()

            f.setSwipeRefreshLayoutRefreshing(false)

            notifyListDataChanged()

            mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
        }
    }

    /**
     * The cache file is deleted on the IO dispatcher, then f.doReload runs back on the scope's
     * main dispatcher; true is returned at once, before the deletion finishes.
     */
    fun doForceReload(): Boolean {
        f.viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // キャッシュファイル削除
                ForceReloadUseCase.deleteAccountCacheFile(f.paneInfo, f)
                logger.dd("cache file deleted")
            }
            f.doReload()
        }
        return true
    }

    fun doReload() {
        // Setting refreshing programmatically does not fire the refresh listener, so onRefresh is
        // called directly, but only when not already refreshing; a second press during a refresh
        // starts nothing new.
        if (f.mSwipeRefreshLayout != null && !f.mSwipeRefreshLayout!!.isRefreshing) {
            logger.dd("start")
            f.onRefresh()
        } else {
            logger.dd("cancel")
        }
        f.setSwipeRefreshLayoutRefreshing(true)
    }

    /**
     * Returns whether the function was handled; functions without a branch give false.
     */
    fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.SCROLL_TO_TOP -> {
                f.pagerFragmentViewModel.scrollToTop()
                true
            }
            BottomToolbarFunction.SCROLL_TO_BOTTOM -> {
                f.pagerFragmentViewModel.scrollToBottom()
                true
            }
            BottomToolbarFunction.RELOAD -> {
                onClickToolbarUpdateButton()
            }
            else -> {
                false
            }
        }
    }

    val mStatusList: LinkedList<ListData>
        get() = sharedViewModel.mStatusList
    val mLoadedIdSet: HashSet<String>
        get() = sharedViewModel.mLoadedIdSet

    /**
     * Example: after the spacer is removed the list has 5 rows; with position 2 and new ids x, y,
     * z where y is already loaded, x goes to 2, y is skipped, z goes to 3, and 1 is returned.
     */
    fun replaceStatusList(newStatusList: List<ListData>, position: Int): Int {
        var p = position

        // 末尾のダミースペーサーを削除する
        statusListOperator.removeLastDummySpacer()
        // Clamped after the spacer is removed, since that removal shrinks the list; a position
        // past the end appends.
        p = minOf(p, mStatusList.size)

        // 追加上限を設けない
        // 追加できなかった件数(重複など)
        var ignored = 0
        // ステータスの登録
        for (newStatus in newStatusList) {
            // Ids are added to mLoadedIdSet as they are inserted, so a duplicate within
            // newStatusList is skipped too.
            if (mLoadedIdSet.contains(newStatus.id)) {
                logger.dd(" 重複:" + newStatus.id)
                ignored++
                // 重複は登録しない
                continue
            }

            mStatusList.add(p, newStatus)
            mLoadedIdSet.add(newStatus.id)
            // Advancing p keeps the new rows in their given order instead of reversing them at the
            // same index.
            p++
        }

        // ダミースペーサー
        statusListOperator.addDummySpacer(2.0)

        // Returns the number skipped, not the number inserted.
        return ignored
    }

    /**
     * Nulled by onStop; doResumeLogic and notifyListDataChanged check it before use.
     */
    var mAdapter: RecyclerView.Adapter<*>? = null

    @SuppressLint("NotifyDataSetChanged")
    fun notifyListDataChanged() {
        logger.dd("do notify from " + MyLog.callerMethodName)
        // With no adapter nothing is redrawn and only a warning is logged.
        if (mAdapter != null) {
            @Suppress("NotifyDataSetChanged")
            mAdapter!!.notifyDataSetChanged()
        } else {
            logger.ww("adapter is null")
        }
    }

    /**
     * Hides this fragment's floating button if its view exists, while marking the FAB as enabled
     * on the activity view model.
     */
    fun onActivatedOnViewPager() {
        logger.dd("start")

        // フローティングボタンの表示更新
        val fab = f.view?.findViewById<View>(R.id.floating_command_button)
        fab?.visibility = View.GONE

        // FAB 有効化の通知
        mainActivityViewModel.fabEnabled.value = true
    }

    /**
     * Dismisses and forgets the tracked dialog; with none tracked this is a no-op, so repeated
     * calls are harmless.
     */
    fun safeCloseCurrentDialog() {
        mCurrentIconDialog?.let {
            it.dismiss()
            mCurrentIconDialog = null
        }
    }

    private var mCurrentIconDialog: IconAlertDialog? = null

    fun setCurrentDialog(iconAlertDialog: IconAlertDialog) {
        mCurrentIconDialog = iconAlertDialog
    }

    // リスト名が変更になった場合に呼び出される
    fun updateListTabName(listId: Long, oldListName: String?, newListName: String?, paneType: PaneType) {
        // Stops on a null or unchanged name; a tab matches only when type, list id and old name
        // all agree, and only the first match is renamed.
        logger.ii("listId[$listId], name[$oldListName] -> [$newListName]")
        if (oldListName == null || newListName == null) {
            logger.ww("リスト名が null なので続行不可")
            return
        }
        if (oldListName == newListName) {
            logger.ii("リスト名が変化していないので処理不要")
            return
        }

        logger.dd("リスト名が変化したので該当するタブを探す")

        // 対象 PaneInfo をサーチ
        var targetPaneInfo: PaneInfo? = null
        for (paneInfo in mainActivityViewModel.deck.value) {
            if (paneInfo.type == paneType && paneInfo.param.listIdAsLong == listId && paneInfo.param.listName == oldListName) {
                // 更新対象発見
                targetPaneInfo = paneInfo
                break
            }
        }

        if (targetPaneInfo == null) {
            logger.ii("該当するリスト名のタブがなかったので処理不要[$oldListName]")
            return
        }
        logger.dd("該当するタブがあったのでリスト名を更新する")

        // The PaneInfo is changed in place, so the save, side menu and pager calls that follow are
        // what carry the new name out.
        targetPaneInfo!!.param.listName = newListName

        // デッキ設定を保存
        mainActivityViewModel.saveDeckIfHome()

        // サイドメニュー更新
        mainActivityViewModel.setupSideMenuEvent.call()

        // ViewPager 更新
        mainActivityViewModel.notifyPagerDataSetChanged.call()
    }
}
