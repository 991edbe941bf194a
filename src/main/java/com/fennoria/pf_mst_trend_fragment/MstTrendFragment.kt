/*
 * Shows Mastodon trending hashtags as a tab in a pager and lets the user open a tag's timeline or
 * its menu. The rows live in the fragment-scoped shared view model, and the adapter is handed that
 * same list, so every clear or add on mTrendList appears once notifyListDataChanged runs. On
 * activation the fragment either schedules an auto reload or starts a cache-file load when the
 * list is empty. A manual refresh starts MstTrendLoader and empties the list. reflectTrendsToList
 * then rebuilds the rows from a tag list. The job-running flag in pagerFragmentViewModel decides
 * whether reload requests start work or cancel it.
 */
package com.fennoria.pf_mst_trend_fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Toast
import androidx.fragment.app.viewModels
import com.fennoria.core.C
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_fediverse.listdata.MstTagListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.Theme
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMstHashtagSearchActivityPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMstTagLongClickMenuPresenter
import com.fennoria.pf_mst_trend_fragment.databinding.FragmentMstTrendBinding
import com.fennoria.pf_mst_trend_fragment.usecase.MstTrendCacheFileLoader
import com.fennoria.pf_mst_trend_fragment.usecase.MstTrendLoader
import com.fennoria.pf_mst_trend_fragment.util.MstTrendUtil
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_api.TrendFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.SharedTimelineFragmentViewModel
import com.fennoria.pf_timeline_fragment_impl.presenter.RecyclerViewPresenter
import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Tag
import java.util.LinkedList

/**
 * Of the bottom toolbar buttons, only RELOAD is handled here; every other function returns false.
 */
class MstTrendFragment: PagerFragmentImpl(), TrendFragmentInterface, BottomToolbarListener {
    private lateinit var binding: FragmentMstTrendBinding
    private var mAdapter: MstTrendAdapter? = null

    /**
     * Scoped to this fragment through viewModels(), so the row list held here outlives a
     * configuration change and is reused when the view is rebuilt.
     */
    val sharedTimelineFragmentViewModel: SharedTimelineFragmentViewModel by viewModels()

    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    // 保存・復元するスクロール位置
    private var scrollInfo = RecyclerViewScrollInfoHelper.ScrollInfo()

    /**
     * A getter returning a fixed name, so every read yields the same cache file name.
     */
    val trendCacheFilename: String
        get() = "mst_trend.json"

    /**
     * This is a view onto the view model's mStatusList, not a copy; writes through it change what
     * the adapter shows.
     */
    private val mTrendList: LinkedList<ListData> // trend status list
        get() = sharedTimelineFragmentViewModel.mStatusList


    //--------------------------------------------------------------------------
    // ライフサイクルイベント
    //--------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd("!!", getLogDumpText())
        sharedTimelineFragmentViewModel.onCreate(pagerFragmentViewModel)
        if (savedInstanceState != null) {
            //------------------------------------------------------------------------------------------
            // 再生成されている場合は前回のデータを再利用
            //------------------------------------------------------------------------------------------
            logger.dd("再生成なのでデータを取得する")

            // スクロール情報を復帰
            logger.dd("取得前 si[" + scrollInfo.pos + ", " + scrollInfo.y + "]")
            // Puts back the pos and y written by onSaveInstanceState; restoreScrollPos applies
            // them later.
            scrollInfo.restoreFromBundle(savedInstanceState)
            logger.dd("取得後 si[" + scrollInfo.pos + ", " + scrollInfo.y + "]")
        }
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // If the recycler view was never set up, nothing is written to outState, so a recreated
        // fragment starts at the default scroll position.
        if (mRecyclerViewPresenter.getInitialized()) {
            scrollInfo = RecyclerViewScrollInfoHelper(logger).getScrollInfo(mRecyclerViewPresenter.mRecyclerView)
            logger.dd("!!", getLogDumpText())
            scrollInfo.saveToBundle(outState)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        logger.dd("!!", getLogDumpText())
        val activity = requireActivity()

        binding = FragmentMstTrendBinding.inflate(inflater, container, false)
        /////////////////////////////////////////////////////////////////////////////////////
        mSwipeRefreshLayout = binding.refresh
        /////////////////////////////////////////////////////////////////////////////////////
        mRecyclerViewPresenter.mRecyclerView = binding.list
        sharedTimelineFragmentViewModel.setupRecyclerView(this)

        /////////////////////////////////////////////////////////////////////////////////////
        // SwipeRefreshLayout
        mRecyclerViewPresenter.setupSwipeRefreshLayoutConfig(mSwipeRefreshLayout!!, activity)
        /////////////////////////////////////////////////////////////////////////////////////

        logger.dd("mTrendList[" + mTrendList.size + "], " +
                "savedInstanceState[" + (if (savedInstanceState == null) "null" else "active") + "]")

        /////////////////////////////////////////////////////////////////////////////////////
        // SwipeRefresh 取得時処理指定
        /////////////////////////////////////////////////////////////////////////////////////
        mSwipeRefreshLayout!!.setOnRefreshListener(this)
        /////////////////////////////////////////////////////////////////////////////////////
        // Adapter作成
        /////////////////////////////////////////////////////////////////////////////////////
        val currentActivity = requireActivity()

        val listTypedData = mTrendList
        val currentTheme = Theme.getCurrentTheme()

        // The bounds check covers clicks that arrive for positions the list no longer has; only
        // MST_TAG rows react.
        val onItemClickLogic = AdapterView.OnItemClickListener { _, view, position, _ ->
            val adapter = mAdapter
            when {
                adapter == null -> {
                    logger.e("mAdapter is null")
                }
                // For example, 3 tags plus the spacer give 4 items; position 3 is the spacer,
                // falls into the empty else of the type check and does nothing.
                position in 0 until adapter.items.size -> {
                    // ハッシュタグタイムラインを開く
                    val data = adapter.items[position] as ListData
                    when (data.type) {
                        ListData.Type.MST_TAG -> {
                            @Suppress("NewApi")
                            onRecyclerViewItemClickLogic(data as MstTagListData, view!!, position)
                        }
                        else -> {
                        }
                    }
                }
                else -> {
                    logger.ee("index out of bounds[" + position + "][" + adapter.items.size + "]")
                }
            }
        }
        // Returns true only when the tag menu was actually shown; a null adapter, an out-of-range
        // position or a non-tag row all return false.
        val onItemLongClickLogic = AdapterView.OnItemLongClickListener { _, view, position, _ ->
            val adapter = mAdapter
            when {
                adapter == null -> {
                    logger.e("mAdapter is null")
                    false
                }
                position !in 0 until adapter.items.size -> {
                    logger.ee("index out of bounds[" + position + "][" + adapter.items.size + "]")
                    false
                }
                else -> {
                    val data = adapter.items[position] as ListData
                    when (data.type) {
                        ListData.Type.MST_TAG -> {
                            @Suppress("NewApi")
                            onRecyclerViewItemLongClickLogic(data as MstTagListData, view!!, position)
                        }
                        else -> {
                            false
                        }
                    }
                }
            }
        }

        // The adapter receives mTrendList itself, which is why later list edits only need a
        // notify.
        mAdapter = MstTrendAdapter(currentActivity, listTypedData, logger, currentTheme,
                onItemClickLogic, onItemLongClickLogic)
        mRecyclerViewPresenter.mRecyclerView.adapter = mAdapter
        mRecyclerViewPresenter.setupTouchListenerForPinchInOutAndSaveTouchPosition(this)

        // Widgets
        setupWidgets()

        sharedTimelineFragmentViewModel.setVideModelEvents(this)

        // Fragment：初回のAPI呼び出し処理をさせるために仕掛けておく
        if (isCurrentFragment) {
            logger.dd("起動タブなので初期ロード処理を行う")
            onActivatedOnViewPagerCompat()
        } else {
            // 再生成されていてデータが無ければ取得しておく
            if (mTrendList.size == 0 && savedInstanceState != null) {
                logger.dd("再表示のためにリロードする")
                onActivatedOnViewPagerCompat()
            }
        }
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        return binding.root
    }

    override fun onDestroy() {
        logger.dd("!!", getLogDumpText())
        // Scroll listeners are removed before super.onDestroy so none stay attached to this
        // fragment.
        mRecyclerViewPresenter.clearOnScrollListeners()
        super.onDestroy()
    }


    //--------------------------------------------------------------------------
    // ツールバーボタン
    //--------------------------------------------------------------------------
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        // Tap and long tap behave the same: RELOAD cancels a running job or else starts a reload.
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> {
                onClickToolbarUpdateButton()
            }
            else -> false
        }
    }

    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> {
                onClickToolbarUpdateButton()
            }
            else -> false
        }
    }

    private fun onClickToolbarUpdateButton(): Boolean {
        // Toggle rule: while a job runs, the button cancels it; otherwise it reloads. Either way
        // it reports the press as handled.
        if (pagerFragmentViewModel.isCurrentJobRunning) {
            doCancelTask()
        } else {
            doReload()
        }
        return true
    }


    private fun onRecyclerViewItemClickLogic(data: MstTagListData, view: View, position: Int) {
        val tag = data.tag
        ShowMstHashtagSearchActivityPresenter(this).showHashtagSearchActivity(tag)
    }

    private fun onRecyclerViewItemLongClickLogic(data: MstTagListData, view: View, position: Int): Boolean {
        // A long press during pinch zoom is ignored and reported as unhandled.
        if (mMultiTouchZoomingFlag) {
            return false
        }
        ShowMstTagLongClickMenuPresenter(this).showMstTagLongClickMenu(data)
        return true
    }


    private fun setupWidgets() {}

    /**
     * 処理キャンセル（ユーザ操作）
     */
    override fun doCancelTask() {
        // Drops the pager's current job record, then stops the spinner, redraws the list and tells
        // the toolbar to refresh its loading state.
        pagerFragmentViewModel.clearCurrentJobInfo()

        // refresh ウィジェット消す
        setSwipeRefreshLayoutRefreshing(false)

        // 完了表示
        notifyListDataChanged()

        mainActivityViewModel.apply {
            bottomToolbarLoadingStateUpdated.call()
        }
    }

    /**
     * リロード
     */
    override fun doReload() {
        logger.dd("start")
        // Checking isRefreshing keeps a second reload from starting while the spinner shows; with
        // no layout yet, nothing happens.
        if (this.mSwipeRefreshLayout != null && !this.mSwipeRefreshLayout!!.isRefreshing) {
            // onRefresh itself still refuses, with a toast, when a job is already running.
            onRefresh()
            // 更新ウィジェットもON
            setSwipeRefreshLayoutRefreshing(true)
        } else {
            logger.dd("実行中なので処理なし")
        }
    }

    //--------------------------------------------------------------------------
    // Q.ListViewとデータの紐付け処理
    //--------------------------------------------------------------------------
    @SuppressLint("NotifyDataSetChanged")
    override fun notifyListDataChanged() {
        mAdapter?.notifyDataSetChanged()
    }

    //--------------------------------------------------------------------------
    // 表示アクティブ化
    //--------------------------------------------------------------------------
    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        // The FAB is turned off while this tab is active.
        mainActivityViewModel.fabEnabled.value = false
    }

    override fun onActivatedOnViewPagerCompat() {
        logger.dd("!", getLogDumpText())
        // A scheduled auto reload takes precedence, and the cache load below is skipped.
        if (doAutoReload()) {
            logger.dd("オートリロード")
            return
        }

        // 読み込み済みキャッシュがない場合はキャッシュ取得を開始する
        if (mTrendList.size == 0) {
            logger.dd("トレンドキャッシュ取得開始")
            val loader = MstTrendCacheFileLoader(this)
            loader.startAsync()
        }
    }

    private fun getLogDumpText(): String {
        return "[" + (System.currentTimeMillis() - C.sStartedAt) + "ms] trends[" + mTrendList.size +
                "], si.pos[" + scrollInfo.pos + "]"
    }

    //--------------------------------------------------------------------------
    // 自動更新
    //--------------------------------------------------------------------------
    private fun doAutoReload(): Boolean {
        //------------------------------------------------------------------------------------------
        // 各種チェック
        //------------------------------------------------------------------------------------------
        // データ更新中の場合はオートリロードしない
        if (pagerFragmentViewModel.isCurrentJobRunning) {
            // A running job means no auto reload; false lets the caller fall through to the cache
            // check.
            logger.dd("通信中なのでオートリロードキャンセル")
            return false
        }

        // 前回の取得時刻が不明な場合はオートリロードしない
        if (pagerFragmentViewModel.mLastLoadedTime <= 0) {
            // A non-positive last-load time is treated as never loaded, so the timing check below
            // cannot be judged.
            logger.dd("前回の取得時刻が不明なのでオートリロードキャンセル")
            return false
        }

        // 前回取得からの経過時間
        val elapsedSec = pagerFragmentViewModel.elapsedSecSinceLastLoaded

        // 自動更新が無効な場合はオートリロードしない
        logger.dd("経過時間[${elapsedSec}sec] " +
                "制限時間[${TPConfig.tabAutoReloadIntervalSec}sec]")
        // An interval of 0 in the setting turns auto reload off.
        if (TPConfig.tabAutoReloadIntervalSec.value == 0) {
            logger.dd("オートリロード無効")
            return false
        }

        // 間隔が不正、または経過時間が足りない場合はオートリロードしない
        val intervalSec = TPConfig.tabAutoReloadIntervalSec.value.toLong()
        // Example: with an interval of 600 and 400 seconds elapsed, this returns false; with 700
        // elapsed, a reload is scheduled below.
        if (intervalSec < 1 || elapsedSec < intervalSec) {
            return false
        }

        //------------------------------------------------------------------------------------------
        // 自動更新
        //------------------------------------------------------------------------------------------

        launch(coroutineContext) {
            // After the 300 ms wait the job flag is checked again, because a load may have started
            // in the meantime; the function has already returned true by then.
            delay(300)
            if (pagerFragmentViewModel.isCurrentJobRunning) {
                return@launch
            }
            doReload()
        }

        return true
    }

    //--------------------------------------------------------------------------
    // ロード
    //--------------------------------------------------------------------------
    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout!!.isRefreshing = refreshing
        }
    }

    override fun onRefresh() {
        logger.dd("start")
        if (pagerFragmentViewModel.isCurrentJobRunning) {
            // A second concurrent load is refused with a short toast.
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        val loader = MstTrendLoader(this)
        // Right after the loader is started, the rows are cleared and the adapter is notified, so
        // the list shows empty until new rows are added.
        loader.load()
        mTrendList.clear()
        notifyListDataChanged()
    }

    /**
     * Synchronized on the fragment instance, so two calls cannot interleave their clear-and-fill
     * of the shared list.
     */
    @Synchronized
    fun reflectTrendsToList(trends: List<Tag>?) {
        // Without an adapter the list is left untouched, including on a null argument.
        if (mAdapter == null) {
            logger.w("reflectTrendsToList: mAdapter is null")
            return
        }

        // クリアのみの場合
        if (trends == null) {
            mTrendList.clear()
            notifyListDataChanged()
            return
        }

        // array_list に反映
        mTrendList.clear()

        // The tags pass through MstTrendUtil.removeDuplicatedTags before being wrapped. If it
        // returns 4 tags, the list ends up with 4 tag rows plus 1 spacer, 5 items in all.
        val removeDuplicatedTrends = MstTrendUtil.removeDuplicatedTags(trends)

        for (trend in removeDuplicatedTrends) {
            mTrendList.add(MstTagListData(trend))
        }

        //-- メインタブの一番下にダミーセルを追加
        mTrendList.add(DummySpacerListData(mainActivityViewModel.dummySpacerRatio))

        // The logged count is the size of the input, taken before duplicate removal.
        logger.dd("loaded: new[" + trends.size + "]")

        // 画面更新
        notifyListDataChanged()
    }

    /**
     * Applies the scroll state restored in onCreate or captured in onSaveInstanceState.
     */
    fun restoreScrollPos() {
        // スクロール位置の復帰
        mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
    }

    /**
     * This fragment has no dialog of its own to close, so the override does nothing.
     */
    override fun safeCloseCurrentDialog() {
    }
}
