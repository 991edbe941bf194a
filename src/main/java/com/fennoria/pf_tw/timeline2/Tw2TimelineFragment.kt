/*
 * Hosts a home-timeline pane inside a view pager: it binds the list and pull-to-refresh views,
 * builds a timeline adapter over the view model's status list, and routes row, media, link and key
 * events to menus, the external browser or the official app. Lifecycle order matters: onCreate
 * wires the view models, onCreateView binds the views, onViewCreated starts the initial DB load
 * and schedules setupDelayed 100 ms later, and onStart schedules doResumeLogic 10 ms later, which
 * builds the adapter when it is needed. onStop drops the adapter, so the next resume builds a
 * fresh one. New tweets are fetched through doLoadStatus, and older pages come from pager rows
 * that are fired by a long press or by the auto-pager scroll listener. Only
 * PaneType.TW2_HOME_TIMELINE actually loads or fetches; other pane types log and stop.
 */
package com.fennoria.pf_tw.timeline2

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.core.DBLoadState
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core_tw.listdata.ModernPagingListData
import com.fennoria.core_tw.listdata.TweetListData
import com.fennoria.core_tw.mediaurldispatcher.getRenderMediaEntitiesFromTweet
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.core_tw.usecase.TwMakeNewPagerUseCase
import com.fennoria.core_tw.util.LinkAreaDelegate
import com.fennoria.core_tw.util.guessPagerType
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.ModernPager
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScrollPosTypeForNewFetch
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.pf_api.AutoUpdatableFragmentInterface
import com.fennoria.pf_api.LegacyTimelineFragmentInterface
import com.fennoria.pf_core.MediaUrlPresenterImpl
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.SharedTimelineFragmentViewModel
import com.fennoria.pf_core.ShowSelectReloadActionDialogPresenter
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.pf_legacy_timeline.databinding.FragmentTimelineBinding
import com.fennoria.pf_legacy_timeline.presenter.ShowCommonDebugMenuPresenter
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl
import com.fennoria.pf_legacy_timeline.timeline.ScrollingSpeedDetector
import com.fennoria.pf_legacy_timeline.timeline.SharedTimelineFragmentDelegate
import com.fennoria.pf_legacy_timeline.usecase.SaveScrollInfoUseCase
import com.fennoria.pf_legacy_timeline.util.TimelineFragmentUtil
import com.fennoria.pf_tw.timeline.presenter.ShowTw2LinkAreaLongClickMenuPresenter
import com.fennoria.pf_tw.timeline.presenter.ShowTw2MediaUrlSubMenuPresenter
import com.fennoria.pf_tw.timeline2.fetcher.NativeV2HomeTimelineFetcher
import com.fennoria.pf_tw.timeline2.loader.Tweet2DBLoader
import com.fennoria.shared_core.AppStartupInfo
import com.fennoria.shared_core.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.ChatteringChecker
import com.fennoria.shared_core.util.NetworkUtil
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import twitter4j.Status
import twitter4j.User
import java.util.HashMap

class Tw2TimelineFragment : PagerFragmentImpl(), LegacyTimelineFragmentInterface, AutoUpdatableFragmentInterface {

    /**
     * Scoped to this fragment by viewModels(). onCreate initialises it with pagerFragmentViewModel
     * before it is passed into viewModel.onCreate, and it later sets up the recycler view and
     * registers its own view model events.
     */
    private val sharedTimelineFragmentViewModel: SharedTimelineFragmentViewModel by viewModels()

    private fun getSharedTimelineFragmentViewModel(): SharedTimelineFragmentViewModel {
        return sharedTimelineFragmentViewModel
    }

    /**
     * Built by SavedStateViewModelFactory with the activity's application and this fragment as the
     * saved-state owner, so it outlives configuration changes and holds the status list, the DB
     * load state and the scroll position used across resumes.
     */
    override val viewModel: LegacyTimelineFragmentViewModelImpl by viewModels {
        SavedStateViewModelFactory(requireActivity().application, this)
    }

    /**
     * Lazy, so the delegate is created on first use, once viewModel can be resolved. It handles
     * the pause, stop and destroy steps, job cancellation, and the retry and initial-DB-load
     * decisions in tabChangedLogic.
     */
    private val sharedTimelineFragmentDelegate: SharedTimelineFragmentDelegate by lazy {
        SharedTimelineFragmentDelegate(this, viewModel)
    }

    private fun getSharedTimelineFragmentDelegate(): SharedTimelineFragmentDelegate {
        return sharedTimelineFragmentDelegate
    }

    /**
     * Resolved through Koin on first access; createTimelineAdapter asks it for a new adapter on
     * every rebuild.
     */
    private val timelineAdapterProvider: TimelineAdapterProvider by inject()

    private fun getTimelineAdapterProvider(): TimelineAdapterProvider {
        return timelineAdapterProvider
    }

    /**
     * Set in prepareBindingAndRecyclerView and cleared in onDestroyView. The binding getter below
     * throws if it is read outside that window, for example from onKeyUpCompat after the view is
     * gone.
     */
    private var _binding: FragmentTimelineBinding? = null
    private val binding: FragmentTimelineBinding
        get() = _binding!!
    /**
     * Null until the first doResumeLogic, and set back to null in onStop, so most callers check
     * for null or use ?. before touching it.
     */
    var mAdapter: TimelineAdapter? = null
    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy {
        RecyclerViewPresenter(logger)
    }

    /**
     * Poll-result visibility keyed by id. isShowPollsProgressResult treats a missing key as false.
     */
    private val mShowPollsProgressResult by lazy {
        HashMap<Long, Boolean>()
    }

    private var mLastAutoLoadStartedTime = 0L

    // スクロール速度検知
    var mScrollingSpeedDetector = ScrollingSpeedDetector()

    // chatter detector
    private val mClickChatteringChecker = ChatteringChecker(1000L) // クリック用チャタリングチェッカー 1秒
    private val mPictureChatteringChecker = ChatteringChecker(400L) // 画像クリック用チャタリングチェッカー 0.4秒

    /**
     * Kept across adapter rebuilds: it is created for the first adapter and then only repointed at
     * each new adapter.
     */
    private var imageGetter: EmojiImageGetterForRowAdapter? = null

    /**
     * Builds a fresh adapter config from the view model flags and the settings, detaches the fast
     * scroller from the old adapter, creates the new adapter over viewModel.getMStatusList(), and
     * attaches it to the recycler view. Callers are doResumeLogic and, through it, doResetAdapter.
     */
    private fun createTimelineAdapter(activity: ComponentActivity) {
        val config = TimelineAdapterConfig()
        config.setOnRowClickListeners(onClickRowListeners)
        config.setMyUserId(tabAccountId)
        config.setEnableMute(true) // 消音を有効化
        config.setMediaOnlyMode(viewModel.getMMediaOnlyMode())
        logger.dd { "viewModel.disableRetweets[${viewModel.getDisableRetweets().value}]" }
        // The LiveData can still hold null if no value has been posted yet; null is read as
        // "retweets shown".
        config.setDisableRetweets(viewModel.getDisableRetweets().value ?: false)
        // Only the home timeline pane shows the mutual-follow mark and the follow counts; for
        // other panes the config keeps its defaults.
        if (paneType == PaneType.TW2_HOME_TIMELINE) {
            // ホームTLはMutualFollow表示対応
            config.setShowMutualFollowMark(TPConfig.showMutualIcon.value)
        }
        if (paneType == PaneType.TW2_HOME_TIMELINE) {
            // ホームTLはフォロー数/フォロワー数表示対応
            config.setShowFollowCount(TPConfig.showFollowCountOnTL.value)
        }
        // Must run while mAdapter still refers to the old adapter, because the assignment below
        // replaces it.
        TimelineFragmentUtil.unregisterFastScroller(mAdapter, view, logger)

        mAdapter = timelineAdapterProvider.createTimelineAdapter(
            activity,
            this,
            tabAccountIdWIN,
            viewModel.getMStatusList(),
            config,
            logger,
            Theme.currentTheme,
            null
        )
        // EmojiImageGetterForRowAdapter needs an adapter, so it can only be created after the
        // adapter above exists.
        if (imageGetter == null) {
            imageGetter = EmojiImageGetterForRowAdapter(requireActivity(), mAdapter!!)
        } else {
            imageGetter!!.setAdapter(mAdapter!!)
        }
        config.setMImageGetter(imageGetter)
        config.setMImageGetterForEmojiReactions(null)

        // The shared view model sets up the recycler view first, then the adapter is attached, and
        // only then is the fast scroller set up over the attached adapter.
        sharedTimelineFragmentViewModel.setupRecyclerView(this)
        mRecyclerViewPresenter.mRecyclerView.adapter = mAdapter
        mRecyclerViewPresenter.setupFastScroller(view)
    }

    // 行のクリックリスナー
    private val onClickRowListeners = TimelineAdapter.OnRowClickListeners(
        // 行タップ
        { _, position, view ->
            if (mAdapter == null) {
                // nop
            } else if (mClickChatteringChecker.isChattering()) {
                logger.ii("連続タップ抑制")
            } else {
                onRecyclerViewItemClickLogic(mAdapter!!.items[position], view, position)
            }
        },
        // 行長押し
        { _, position, view ->
            val adapter = mAdapter
            if (adapter == null) {
                logger.e("adapter is null")
                false
            } else {
                val items = adapter.items
                if (position >= items.size) {
                    logger.e("out of index[$position]")
                    false
                } else {
                    onRecyclerViewItemLongClickLogic(items[position], view, position)
                }
            }
        },
        // CWボタン
        { _, _ ->
            logger.ii("▼CWボタンクリック")
        },
        // サムネイル タップ
        { rowData, position ->
            logger.ii("▼サムネイルクリック [$position][${rowData.type}]")
            onClickThumbnail(rowData, position)
        },
        // サムネイル 長押し
        { rowData, position ->
            logger.ii("▼サムネイル長押し [$position][${rowData.type}]")
            onLongClickThumbnail(rowData, position)
        },
        // 返信先サムネイル タップ
        { rowData, position ->
            logger.ii("▼返信先サムネイルクリック [$position][${rowData.type}]")
        },
        // 画像 タップ
        { _, rowData, position, mediaIndex ->
            logger.ii("▼画像クリック [$position][${rowData.type}][$mediaIndex]")
            if (mPictureChatteringChecker.isChattering()) {
                logger.ii("連続タップ抑制")
            } else {
                MediaUrlPresenterImpl(mediaUrlDispatcher).openMediaOfListData(requireActivity(), this, rowData, mediaIndex)
            }
        },
        // 画像 長押し
        { _, rowData, position, mediaIndex ->
            logger.ii("▼画像長押し [$position][${rowData.type}]")
            var consumed = false
            if (rowData.type == ListData.Type.TW_TWEET) {
                val tweet = rowData.castAs(TweetListData::class.java).tweet
                if (tweet != null) {
                    val entities = mediaUrlDispatcher.getRenderMediaEntitiesFromTweet(tweet)
                    if (mediaIndex < entities.size) {
                        val entity = entities[mediaIndex]
                        logger.dd { "[$mediaIndex], url[$entity]" }
                        ShowTw2MediaUrlSubMenuPresenter(this).show(tweet.retweetedTweetOrTweet, entity.url)
                        consumed = true
                    }
                }
            }
            consumed
        },
        // 引用ツイート タップ
        { rowData, position ->
            logger.ii("▼引用ツイートクリック [$position]")
            onClickQuoteArea(rowData)
        },
        // アンケートエリア タップ
        { rowData, position ->
            logger.ii("▼アンケートエリアクリック [$position]")
            onClickVoteArea(rowData)
        },
        // リンクエリア タップ
        { rowData, position ->
            logger.ii("▼リンク先の画像と説明文エリアクリック [$position]")
            onClickLinkArea(rowData, position)
        },
        // リンクエリア 長押し
        { rowData, position ->
            logger.ii("▼リンク先の画像と説明文エリアの長押し [$position][${rowData.type}]")
            onLongClickLinkArea(rowData, position)
        }
    )

    /**
     * Vote areas and quote areas both open the row's tweet in the official app through
     * openOfficialApp.
     */
    private fun onClickVoteArea(data: ListData) {
        openOfficialApp(data)
    }

    private fun onClickQuoteArea(data: ListData) {
        openOfficialApp(data)
    }

    // サムネイル タップ
    private fun onClickThumbnail(data: ListData, position: Int) {
    }

    // setup delayed
    private fun setupDelayed() {
        val startMillis = System.currentTimeMillis()
        logger.d("setupDelayed: start ----------------------------------------")
        logger.dWithElapsedTime("startupseq[{elapsed}ms] TimelineFragment.setupDelayed start", AppStartupInfo.sStartedAt)

        // pinch in/out setup
        mRecyclerViewPresenter.setupTouchListenerForPinchInOutAndSaveTouchPosition(this)
        logger.dWithElapsedTime("startupseq[{elapsed}ms] pinch in/out setup", AppStartupInfo.sStartedAt)

        // auto hide toolbar setup
        try {
            initBottomToolbarAutoHide()
        } catch (e: IllegalStateException) {
            logger.e(e)
            return
        }

        // The setting is read only here, so changing the auto-hide setting takes effect only when
        // the view is created again.
        val listener = if (TPConfig.autoHideBottomToolbar.value) {
            MyScrollListenerWithAutoPagerToolbarAutoHide()
        } else {
            MyScrollListenerWithAutoPager()
        }
        mRecyclerViewPresenter.mRecyclerView.addOnScrollListener(listener) // for auto toggle toolbar visibility
        logger.dWithElapsedTime("startupseq[{elapsed}ms] set auto pager", AppStartupInfo.sStartedAt)

        // The observers are bound to viewLifecycleOwner, so they stop when the view is destroyed
        // and are registered again by the next setupDelayed.
        setViewModelEvents()
        logger.dWithElapsedTime("startupseq[{elapsed}ms] set view model events", AppStartupInfo.sStartedAt)

        logger.dWithElapsedTime("setupDelayed: done ---------------------------------------- [{elapsed}ms]", startMillis)
        logger.iWithElapsedTime("startupseq[{elapsed}ms] TimelineFragment.setupDelayed done", AppStartupInfo.sStartedAt)
    }

    /**
     * Registered while the fragment is being constructed, as the Activity Result API requires. The
     * result callback does nothing.
     */
    override val tweetReplyLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        }

    // 画面タッチ時のBottomToolbarのshow/hide制御 ---------------------
    private var mBottomToolbarAutoHideSensitivity = 0

    private fun initBottomToolbarAutoHide() {
        mBottomToolbarAutoHideSensitivity =
            resources.getDimensionPixelSize(R.dimen.bottom_toolbar_auto_hide_sensitivity)
    }

    /**
     * Acts only for the current fragment. With firstVisibleItem above 1 and not near the bottom,
     * the toolbar reacts to the distance scrolled in one direction; positive totalScrollThisWay
     * means the content moved up. Example with a sensitivity of 40 in hide-on-scroll-down mode: a
     * total of 50 hides the toolbar, and -25 (below -20) shows it. In the other mode, 25 shows it
     * and -50 hides it. Near the top or the bottom it is always shown.
     */
    private fun onMainContentScrolledForToolbarAutoShow(firstVisibleItem: Int, totalScrollThisWay: Int, isLastView: Boolean) {
        if (!isCurrentFragment()) {
            return
        }

        if (firstVisibleItem > 1 && !isLastView) {
            if (TPConfig.autoHideBottomToolbarWhenScrollingDown.value) {
                // 下スクロールで隠す
                if (totalScrollThisWay > mBottomToolbarAutoHideSensitivity) {
                    fennoRiaActivity?.showBottomToolbarIfAutoHideMode(false)
                } else if (totalScrollThisWay < -mBottomToolbarAutoHideSensitivity / 2) {
                    fennoRiaActivity?.showBottomToolbarIfAutoHideMode(true)
                }
            } else {
                // 上スクロールで隠す
                if (totalScrollThisWay > mBottomToolbarAutoHideSensitivity / 2) {
                    fennoRiaActivity?.showBottomToolbarIfAutoHideMode(true)
                } else if (totalScrollThisWay < -mBottomToolbarAutoHideSensitivity) {
                    fennoRiaActivity?.showBottomToolbarIfAutoHideMode(false)
                }
            }
            return
        }

        // 先頭付近・最下部付近では常に表示する
        fennoRiaActivity?.showBottomToolbarIfAutoHideMode(true)
    }
    // ----------------------------------------------------------------

    override fun currentPosition(view: View): Int {
        // Delegates to the presenter; the result is an adapter position.
        return mRecyclerViewPresenter.currentPosition(view)
    }

    /**
     * Asks the view model to re-render the single row at position.
     */
    fun notifyPagerItemChanged(position: Int) {
        viewModel.notifyListDataChangedWithComplementaryRendering(mutableListOf(position))
    }

    /**
     * mSwipeRefreshLayout was set by onCreateView. The media-only and retweet flags are written to
     * the view model here, before the delayed doResumeLogic builds the adapter config from them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logger.dd("■", viewModel.getLogDumpText())

        mSwipeRefreshLayout!!.setOnRefreshListener(this)

        // ページャーの種類に応じてViewModelを初期化
        viewModel.setMMediaOnlyMode(paneInfo.param.isUserTweetMediaTab)
        viewModel.getDisableRetweets().value = paneInfo.param.retweetDisabled
        // パネル作成中にDBからの読み込みを開始する
        startInitialDBLoader()

        // フラグメント作成時に１度だけ行う遅延セットアップ処理
        launch {
            // The delay lets the first frame and the DB loader start before the heavier delayed
            // setup.
            delay(100)
            setupDelayed()
        }
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", AppStartupInfo.sStartedAt)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.dd("■", "start")

        // The shared view model is initialised first and then handed to viewModel.onCreate
        // together with the pager and main-activity view models.
        sharedTimelineFragmentViewModel.onCreate(pagerFragmentViewModel)

        viewModel.onCreate(
            pagerFragmentViewModel,
            mainActivityViewModel,
            sharedTimelineFragmentViewModel
        )
        logger.dd("■", viewModel.getLogDumpText())
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        logger.dd("■", viewModel.getLogDumpText())

        // バインディング&RecyclerViewのセットアップ
        val rootView = prepareBindingAndRecyclerView(inflater, container)

        // 検索用Viewの表示調整
        binding.searchAreaOpened.visibility = View.GONE
        binding.searchAreaClosed.visibility = View.GONE

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", AppStartupInfo.sStartedAt)
        return rootView
    }

    override fun onDestroyView() {
        // Cleared before super so no later code keeps a reference to the destroyed view hierarchy
        // through the binding.
        _binding = null

        super.onDestroyView()
    }

    override fun onDestroy() {
        sharedTimelineFragmentDelegate.onDestroyLogic()

        super.onDestroy()
    }

    override fun onStart() {
        logger.dd("■", "------------------------------ ${viewModel.getLogDumpText()}, stopped[$mStopped] ")

        // Read before super.onStart() runs, so the delayed doResumeLogic sees the stopped flag as
        // it was before this start.
        val isStopped = mStopped

        // The 10 ms delay runs doResumeLogic after onStart returns. By then the fragment may be
        // detached, which doResumeLogic checks for.
        coroutineTarget.launch {
            // 少し遅延させて呼び出す
            delay(10)
            doResumeLogic(isStopped)
        }

        super.onStart()
    }

    override fun onResume() {
        viewModel.startEmojiAnimation()

        super.onResume()
    }

    override fun onPause() {
        super.onPause()

        sharedTimelineFragmentDelegate.onPauseLogic()
    }


    /**
     * Rebuilds the adapter when needed, restores the scroll position, and restarts the initial DB
     * load if a previous one never ran. Called from onStart with the captured stopped flag, and
     * from doResetAdapter with true.
     */
    private fun doResumeLogic(isStopped: Boolean) {
        val startMillis = System.currentTimeMillis()
        val a = activity
        if (a == null) {
            logger.ww("activity is null")
            return
        }

        logger.dd(
            "■",
            "------------------------------" + viewModel.getLogDumpText() + " resume[$isStopped]"
        )

        // && binds tighter than ||, so a rebuild happens when there is no adapter, or when
        // resuming after a stop while the recycler view holds a different adapter. After a rebuild
        // the pager is told that its data set changed.
        if (mAdapter == null || isStopped && mRecyclerViewPresenter.mRecyclerView.adapter !== mAdapter) {
            logger.dd { "createTimelineAdapter" }
            createTimelineAdapter(a)

            mainActivityViewModel.notifyPagerDataSetChanged.call()
        } else {
            logger.dd {
                "no need to create adapter " +
                    "isSameFragment[${mAdapter!!.isSameFragment(this)}], " +
                    "isSameActivity[${mAdapter!!.isSameActivity(requireActivity())}], " +
                    "sameAdapter[${mRecyclerViewPresenter.mRecyclerView.adapter === mAdapter}]"
            }
        }

        // スクロールポジション位置復元
        if (viewModel.getDbLoadState().isRunningOrPreparing()) {
            logger.dd { "スクロール位置復元 => DBLoaderが動作中なのでスクロール位置を復元しない[${viewModel.getDbLoadState()}]" }
        } else {
            mRecyclerViewPresenter.restoreScrollPosForResume(
                viewModel.getMLastRecyclerViewDataId()?.did,
                viewModel.getMLastRecyclerViewY(),
                viewModel.getMStatusList()
            )
            fennoRiaActivity?.requestViewPagerFocus()
        }

        // 起動時はDBの読み込み（最後を状態復元）
        if (viewModel.getDbLoadState().state == DBLoadState.State.NotYet && viewModel.getStatusListSize() == 0) {
            logger.dd {
                "DBが未ロードのまま(未実行・未予約)なので(前回は途中で中断したものの)復帰とみなし、DBローダを再実行する[${viewModel.getDbLoadState()}]"
            }
            startInitialDBLoader()
        }

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", AppStartupInfo.sStartedAt)
        logger.iiWithElapsedTime("done[{elapsed}ms]", startMillis)
    }

    /**
     * Saves the scroll info first so the doResumeLogic call can restore it. Passing true rebuilds
     * the adapter only if it is null or is not the one attached to the recycler view.
     */
    override fun doResetAdapter() {
        // スクロールポジション保存 → adapterインスタンス更新 → スクロールポジション位置復元
        SaveScrollInfoUseCase(this, viewModel).saveScrollInfo(false)
        doResumeLogic(true)
    }

    /**
     * Dropping mAdapter here forces the next doResumeLogic to build a new adapter; the refresh
     * spinner is cleared because any running fetch is not shown while stopped.
     */
    override fun onStop() {
        super.onStop()

        sharedTimelineFragmentDelegate.onStopLogic()

        mAdapter = null
        logger.dd { "バックグラウンドになるのでローディング表示を戻す" }
        setSwipeRefreshLayoutRefreshing(false)
        logger.dd("■", "============================== done")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        logger.ddWithElapsedTime("[{elapsed}ms] mStatusList[${viewModel.getStatusListSize()}]", AppStartupInfo.sStartedAt)
    }

    // OnRefreshListenerの実装
    override fun onRefresh() {
        logger.dd { "** onRefresh" }

        val a = activity ?: return
        when (paneType) {
            PaneType.TW2_HOME_TIMELINE -> doLoadStatus(a)
            else -> setSwipeRefreshLayoutRefreshing(false)
        }
    }

    /**
     * When no refresh is showing, it turns the spinner on and starts a fetch. When a refresh is
     * already showing, it only keeps the spinner on and starts nothing new.
     */
    override fun doReload() {
        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout!!.isRefreshing) {
            logger.dd { "start" }
            setSwipeRefreshLayoutRefreshing(true)
            onRefresh()
        } else {
            logger.dd { "cancel" }
            setSwipeRefreshLayoutRefreshing(true)
        }
    }

    private fun doForceReload(): Boolean {
        return true
    }

    /**
     * Stops early on an invalid consumer key, or when a job is already running (a toast is shown
     * and the spinner cleared). Otherwise it builds a new pager from the current list, marks all
     * rows as read, and launches the home-timeline fetch with the pager's count and sinceId and
     * the configured scroll behaviour.
     */
    private fun doLoadStatus(activity: Context) {
        // Check consumer key
        if (!accountProvider.isValidTwitterConsumerKey()) {
            // 不正なので何もしない
            logger.ii("ConsumerKeyが不正なので続行不可")
            return
        }

        // check if already running
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            setSwipeRefreshLayoutRefreshing(false)
            return
        }

        // 新規取得用のPager生成
        val pager = TwMakeNewPagerUseCase(logger).makeNewPager(paneInfo, viewModel.getMStatusList(), tabAccountId)
        viewModel.setAllStatusRead() // 未読位置情報リセット

        val scrollPosType = TPConfig.scrollPosTypeForNewFetch.toScrollPosType

        launch(coroutineContext) {
            when (paneType) {
                PaneType.TW2_HOME_TIMELINE -> {
                    NativeV2HomeTimelineFetcher(this@Tw2TimelineFragment, viewModel)
                        .fetchAsync(ModernPager(pager.count, pager.sinceId), scrollPosType)
                }
                else -> {
                    logger.ww("対象外[$paneType]")
                    setSwipeRefreshLayoutRefreshing(false)
                }
            }
        }
    }

    /**
     * The button is always hidden in this pane, so isVisibleFloatingCommandButton returns false
     * once this has run.
     */
    private fun updateFloatingCommandButton() {
        val fab = binding.floatingCommandButton
        fab.visibility = View.GONE
        logger.dd { "visibility[${TkUtil.visibilityToText(fab.visibility)}]" }
    }

    /**
     * Runs when the tab becomes active. Calls with retry 0 through 6 may schedule another attempt
     * 200 ms later when the delegate asks for a retry; the call with retry 7 gives up, about 1400
     * ms after the first. Without a network it stops at once. Otherwise it first tries the
     * one-time DB load and only falls back to an interval-based auto reload when that load is not
     * needed.
     */
    private fun tabChangedLogic(retry: Int) {
        logger.dd { "start: retry($retry), mStatusList[${viewModel.getStatusListSize()}], elapsedSecSinceLastLoaded[${pagerFragmentViewModel.elapsedSecSinceLastLoaded}]" }

        // リトライ回数チェック
        if (retry >= 7) {  // 200*7=1400 msec
            logger.dd { "リトライ回数超過[$retry]" }
            return
        }

        // check network state
        if (!NetworkUtil.isNetworkAvailable()) {
            logger.ii("ネットワーク未接続なのでオートリロードキャンセル")
            return
        }

        if (sharedTimelineFragmentDelegate.isNeedRetry()) {
            coroutineTarget.launch {
                delay(200)
                tabChangedLogic(retry + 1)
            }
            return
        }

        // 初回だけDB読み込み
        if (sharedTimelineFragmentDelegate.startInitialDBLoaderIfNotLoadedYet { doStartInitialDBLoader() }) {
            return // DBの読み込みで済んだので不要
        }

        // 経過時間判定を行ってオートリロードさせるか否かを判定
        viewModel.doAutoReloadIfPassedIntervalSec(this)
    }

    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()

        // No floating action button is used on this pane.
        mainActivityViewModel.setFabType(MainActivityViewModelImpl.FabType.Hidden)
    }

    /**
     * Returns true for the functions this pane handles, so the caller can treat the others itself.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> onClickToolbarUpdateButton()
            BottomToolbarFunction.SCROLL_TO_TOP -> {
                pagerFragmentViewModel.scrollToTop()
                true
            }
            BottomToolbarFunction.SCROLL_TO_BOTTOM -> {
                pagerFragmentViewModel.scrollToBottom()
                true
            }
            else -> false
        }
    }

    /**
     * Acts as a toggle: while a job runs it cancels it; otherwise it scrolls to the top, unless
     * the new-fetch scroll setting is Keep, and then reloads. It always reports the press as
     * handled.
     */
    private fun onClickToolbarUpdateButton(): Boolean {
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            // 実行中 → キャンセル
            doCancelTask()
        } else {
            // 開始
            logger.d("▼onClickToolbarUpdateButton: リロードボタンによるリロード開始")
            if (TPConfig.scrollPosTypeForNewFetch != ScrollPosTypeForNewFetch.Keep) {
                pagerFragmentViewModel.scrollToTop()
            }
            doReload()
        }
        return true
    }

    /**
     * _binding is assigned first because the binding getter is used on the next lines.
     * mRecyclerView must be set before setupRecyclerView configures it.
     */
    private fun prepareBindingAndRecyclerView(inflater: LayoutInflater, container: ViewGroup?): RelativeLayout {
        logger.dd { "prepare binding" }
        _binding = FragmentTimelineBinding.inflate(inflater, container, false)
        val rootView = binding.root

        mSwipeRefreshLayout = binding.refresh
        mRecyclerViewPresenter.mRecyclerView = binding.list // recycler_view

        // RecyclerViewのセットアップ
        mRecyclerViewPresenter.setupRecyclerView(activity)

        // SwipeRefreshLayoutのセットアップ
        mRecyclerViewPresenter.setupSwipeRefreshLayoutConfig(mSwipeRefreshLayout!!, activity)
        return rootView
    }

    /**
     * Registered from setupDelayed once per view, with viewLifecycleOwner, so no observer outlives
     * the view.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun setViewModelEvents() {
        // 強制リロードイベント
        pagerFragmentViewModel.doForceReloadEvent.observe(viewLifecycleOwner) {
            // 通常リロード・すべてリロードの選択肢を表示
            ShowSelectReloadActionDialogPresenter(this).showDialog(
                {
                    onClickToolbarUpdateButton()
                },
                {
                    doForceReload()
                }
            )
        }

        viewModel.reloadEvent.observe(viewLifecycleOwner) {
            doReload()
        }

        // RecyclerViewのアイテムを更新する
        viewModel.listDataChanged.observe(viewLifecycleOwner) {
            logger.dd { "listDataChanged updated[$it]" }
            if (mAdapter == null) {
                logger.ww("adapter is null")
            }
            if (it != null) {
                // indexが指定されている（特定ポジションのアイテムが更新された）
                mAdapter?.notifyItemChanged(it)
            } else {
                // indexが指定されていない（全アイテムが更新された）
                mAdapter?.notifyDataSetChanged()
            }
        }

        sharedTimelineFragmentViewModel.setVideModelEvents(this)
    }

    /**
     * Called when the pager shows this tab: it restarts the emoji animation, begins the tab-change
     * checks at retry 0 and hides the floating button.
     */
    override fun onActivatedOnViewPagerCompat() {
        viewModel.startEmojiAnimation()

        tabChangedLogic(0)

        updateFloatingCommandButton()
    }

    /**
     * Always null here, so isSearchAndEmptyEdit is always false.
     */
    override val searchText: String?
        get() = null

    override fun isSearchAndEmptyEdit(): Boolean {
        val searchText = searchText
        return searchText != null && searchText.isEmpty()
    }

    override fun notifyItemChangedDirect(index: Int) {
        mAdapter?.notifyItemChanged(index)
    }

    /**
     * The flag is inverted into the config's enableMute, and every row is redrawn so the mute icon
     * follows. Without an adapter nothing happens.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun disableMute(disabled: Boolean) {
        val adapter = mAdapter ?: return
        val config = adapter.config
        config.setEnableMute(!disabled)

        // 再描画してiconMuteの表示/非表示を切り替える
        adapter.notifyDataSetChanged()
    }

    /**
     * The flag is stored in the view model so the next createTimelineAdapter picks it up, and is
     * also set on the live config. A TW_USER_TWEET pane reloads its list from the DB; other panes
     * just redraw.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun disableRetweets(disabled: Boolean) {
        val adapter = mAdapter ?: return
        logger.dd { "set viewModel.disableRetweets[$disabled]" }
        viewModel.getDisableRetweets().value = disabled
        adapter.config.setDisableRetweets(disabled)
        // ユーザーページはDBクリア・ローダー起動を行う
        if (paneType == PaneType.TW_USER_TWEET) {
            viewModel.getStatusListOperator().clear()
            viewModel.getDbLoadState().setNotYet()
            startInitialDBLoader()
        } else {
            // 再描画してRTの表示/非表示を切り替える
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Reflects the speed measured from the dy values the scroll listener feeds in.
     */
    override val isFastScrolling: Boolean
        get() = mScrollingSpeedDetector.isFastScrolling

    // ミュート状態(trueなら消音有効)
    override fun isMuteEnabled(): Boolean {
        return !(mAdapter != null && mAdapter!!.config != null && !mAdapter!!.config.enableMute)
    }

    // RT禁止状態
    override fun isRetweetDisabled(): Boolean {
        return mAdapter != null && mAdapter!!.config != null && mAdapter!!.config.disableRetweets
    }

    // region DBローダー開幕
    private fun startInitialDBLoader() {
        when (paneType) {
            PaneType.TW2_HOME_TIMELINE -> {
                logger.dd { "サポートしている種別なのでロード開始" }
                sharedTimelineFragmentDelegate.startInitialDBLoader(viewModel.getDbLoadState()) {
                    doStartInitialDBLoader()
                }
            }
            else -> logger.dd { "サポートしていない種別なのでロードしない[$paneType]" }
        }
    }

    /**
     * DBローダー開幕
     */
    private fun doStartInitialDBLoader() {
        logger.dd { "start" }

        // 未実行のときのみ開始する
        if (viewModel.getDbLoadState().state != DBLoadState.State.NotYet) {
            logger.dd { "cancel by DBLoader Running [${viewModel.getDbLoadState()}]" }
            return
        }

        // Loading in background!!
        coroutineTarget.launch {
            if (paneInfo.isDBStorableType) {
                logger.dd { "DBLoader開始, dbLoadState[${viewModel.getDbLoadState()}]" }
                when (paneType) {
                    PaneType.TW2_HOME_TIMELINE -> {
                        Tweet2DBLoader(this@Tw2TimelineFragment, viewModel).loadDbAsync()
                    }
                    else -> {
                        logger.ee("no support")
                    }
                }
            }
        }
    }
    // endregion


    // リスト long-tap コンテクストメニュー
    private fun onRecyclerViewItemLongClickLogic(data: ListData, view: View, position: Int): Boolean {
        // ピンチイン・アウトの処理中は長押し扱いにしない
        if (mMultiTouchZoomingFlag) {
            return false
        }

        logger.ii("▼リスト長押し [${data.type}], [${position}], [${data.id}][${data.recordId}]")

        // A pager row loads the next page with queryToUser true. Other rows open the debug menu
        // only in debug mode and are otherwise not consumed.
        return when (data.type) {
            ListData.Type.TW_MODERN_PAGER -> {
                startModernPager(data.castAs(ModernPagingListData::class.java), position, true)
                true
            }
            else -> {
                if (TkConfig.debugMode) {
                    ShowCommonDebugMenuPresenter(this).showDebugMenu(data)
                    return true
                }
                false
            }
        }
    }

    // リスト item click
    private fun onRecyclerViewItemClickLogic(data: ListData, view: View, position: Int) {
        val startTime = System.currentTimeMillis()
        logger.ii("▼リストタップ [${data.type}], [${position}]")

        logger.ddWithElapsedTime("done[${data.type}] [{elapsed}ms]", startTime)
    }

    private fun onStatusClickLogic(view: View, status: Status, relatedStatus: Status, user: User) {
    }

    /**
     * Only OPEN_OFFICIAL_APP buttons do something; they fire the main view model's search event.
     */
    private fun treatFunctionButton(data: FunctionButtonListData) {
        logger.dd { "data[${data.functionButtonType}]" }
        when (data.functionButtonType) {
            FunctionButtonListData.FunctionButtonType.OPEN_OFFICIAL_APP -> mainActivityViewModel.showOfficialAppForSearch.call()
            else -> {
                logger.dd { "処理不要[${data.functionButtonType}]" }
            }
        }
    }

    // コンテクストメニュー
    private var mCurrentIconDialog: IconAlertDialog? = null

    override fun isVisibleFloatingCommandButton(): Boolean {
        return binding.floatingCommandButton.visibility == View.VISIBLE
    }

    override fun safeCloseCurrentDialog() {
        mCurrentIconDialog?.dismiss()
        mCurrentIconDialog = null
    }

    // リンクエリア タップ
    private fun onClickLinkArea(data: ListData, position: Int) {
        when (data.type) {
            ListData.Type.TW_TWEET -> {}
            else -> {
                logger.ee("対象外[$position][${data.type}]")
                return
            }
        }

        // statusがnullの場合は処理なし
        val tweetData = data.castAs(TweetListData::class.java)
        val status = tweetData.tweet ?: run {
            logger.ee("status 不明[$position]")
            return
        }
        val extractedStatus = status.retweetedTweetOrTweet

        val urlEntity = LinkAreaDelegate.getFirstLinkUrlEntity(extractedStatus.tweet) ?: run {
            logger.ee("url なし[$position]")
            return
        }
        logger.dd { "url[$urlEntity]" }

        fennoRiaActivity?.openExternalBrowser(urlEntity.url)
    }

    // リンクエリア ロングタップ
    private fun onLongClickLinkArea(data: ListData, position: Int): Boolean {
        when (data.type) {
            ListData.Type.TW_TWEET -> {}
            else -> {
                return true
            }
        }

        // statusがnullの場合は処理なし
        val tweetData = data.castAs(TweetListData::class.java)
        val status = tweetData.tweet ?: run {
            logger.ee("status 不明[$position]")
            return true
        }
        val extractedStatus = status.retweetedTweetOrTweet

        val urlEntity = LinkAreaDelegate.getFirstLinkUrlEntity(extractedStatus.tweet) ?: run {
            logger.ee("url なし[$position]")
            return true
        }
        logger.dd { "url[$urlEntity]" }

        ShowTw2LinkAreaLongClickMenuPresenter(this).show(
                extractedStatus,
                urlEntity.url,
                position
        )
        return true
    }

    // サムネイル ロングタップ
    private fun onLongClickThumbnail(data: ListData, position: Int): Boolean {
        return true
    }

    // 公式アプリ起動
    private fun openOfficialApp(data: ListData) {
        when (data.type) {
            ListData.Type.TW_TWEET -> {}
            else -> return
        }

        // statusがnullの場合は処理なし
        val statusData = data.castAs(TweetListData::class.java)
        val status = statusData.tweet ?: return

        val extractedStatus = status.retweetedTweetOrTweet

        // ツイートのURLを生成して公式アプリで開く
        val url = TwitterUrlUtil.makeStatusUrl(
                extractedStatus.tweet.id,
                extractedStatus.author.screenName
        )

        OpenOfficialAppPresenter(requireActivity(), logger).openTwitterAppWithConfirm(url)
    }

    /**
     * Needs the hosting activity and a non-null URL; then it shows the URL sub-menu.
     */
    override fun onTextViewLongTapURL(url: String?, position: Int) {
        val tp = fennoRiaActivity ?: return
        if (url == null) {
            return
        }
        tp.mainUseCaseProvider.showUrlSubMenu(tp, url)
    }

    /**
     * The user-URL check only runs for a position inside the adapter's items. Example: position
     * -1, or any URL that is not a user URL, goes straight to the external browser. A user URL at
     * a valid position opens that user's timeline instead.
     */
    override fun onTextViewSingleTapURL(url: String, position: Int) {
        logger.dd { "url[$url], position[$position]" }

        val adapter = mAdapter
        if (adapter == null) {
            logger.ee("adapter is null")
            return
        }

        val items = adapter.items
        if (position >= 0 && position < items.size) {
            val data = items[position]
            logger.dd { "$position, type[${data.type}]" }

            // ユーザーURLならユーザータイムラインを開く
            val screenName = TwitterUrlUtil.extractScreenNameFromUserUrl(url)
            if (screenName != null) {
                MyLog.dd("match as user[$screenName]")
                LaunchTwMainActivityPresenter(fennoRiaActivity!!).showUserTimeline(true, ScreenName(screenName))
                return
            }
        }

        logger.dd { "該当しなかったので外部ブラウザを開く" }
        fennoRiaActivity?.openExternalBrowser(url)
    }

    /**
     * Runs only after a finished load (Done) and resets the state to NotYet before the background
     * step, so other DB-load checks treat the list as not yet loaded.
     */
    override fun reloadStatusList() {
        logger.dd { "start" }

        // check db load state
        if (viewModel.getDbLoadState().state != DBLoadState.State.Done) {
            logger.ii("cancel by DBLoader Running [${viewModel.getDbLoadState()}]")
            return
        }
        logger.dd { "DBLoader state OK: [${viewModel.getDbLoadState()}]" }

        viewModel.getDbLoadState().setNotYet()

        coroutineTarget.launch {
            if (paneInfo.isDBStorableType) {
                logger.dd { "DBLoader開始, dbLoadState[${viewModel.getDbLoadState()}]" }
                when (paneType) {
                    PaneType.TW2_HOME_TIMELINE -> {
                    }
                    else -> logger.dd { "処理不要[$paneType]" }
                }
            }
        }
        logger.dd { "done" }
    }

    /**
     * Does anything only after the DB load has reached Done.
     */
    override fun restoreScrollPosition() {
        logger.dd { "start" }

        // check db load state
        if (viewModel.getDbLoadState().state != DBLoadState.State.Done) {
            logger.ii("cancel by DBLoader Running [${viewModel.getDbLoadState()}]")
            return
        }
        logger.dd { "DBLoader state OK: [${viewModel.getDbLoadState()}]" }

        // DB Loaded

        when (paneType) {
            PaneType.TW2_HOME_TIMELINE -> {
            }
            else -> logger.dd { "処理不要[$paneType]" }
        }
        logger.dd { "done" }
    }

    override fun doCancelTask() {
        sharedTimelineFragmentDelegate.doCancelTask()
    }

    override fun isShowPollsProgressResult(id: Long): Boolean {
        return mShowPollsProgressResult[id] ?: false
    }

    /**
     * The unread index only moves toward the top. Example: with the last unread index at 12 and
     * first visible row 5, both the index and the unread count become 5; with first visible row 15
     * nothing changes. An index below 0 means no unread position.
     */
    private fun onMainContentScrolled(firstVisibleItem: Int, visibleItemCount: Int, scrollDirectionIsDown: Boolean) {
        viewModel.startEmojiAnimation()

        // DBロード中は未読位置更新しない
        if (viewModel.getDbLoadState().isRunningOrPreparing()) {
            logger.dd { "onScroll, DBロード中なので未読位置を更新しない, dbLoadState[${viewModel.getDbLoadState()}]" }
            return
        }

        // 未読位置更新
        if (viewModel.getMLastUnreadItemIndex() >= 0 && viewModel.getMLastUnreadItemIndex() > firstVisibleItem) {
            logger.dd { "onScroll, 未読位置更新[$firstVisibleItem]" }
            viewModel.setMLastUnreadItemIndex(firstVisibleItem)
            mainActivityViewModel.setUnreadCount(paneInfo, firstVisibleItem)
        }
    }


    /**
     * Adds toolbar auto-hide to the auto-pager listener by summing the pixel movement of the top
     * child while the scroll keeps one direction.
     */
    inner class MyScrollListenerWithAutoPagerToolbarAutoHide : MyScrollListenerWithAutoPager() {
        /**
         * Distance scrolled since the last direction change; positive means the content moved up.
         */
        private var mTotalScrollThisWay = 0
        /**
         * The previous step's diff; only its sign is used to detect a direction change.
         */
        private var mLastDiff = 0
        /**
         * Top of the first child at the previous callback.
         */
        private var mLastOffset = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Compared before the base call updates the first visible row.
            val lastFirstVisibleItem = mLastFirstVisibleItem
            super.onScrolled(recyclerView, dx, dy)

            val recyclerViewHasValidItem = recyclerView.childCount >= 1 && recyclerView.getChildAt(0) != null
            if (recyclerViewHasValidItem) {
                val currentOffset = recyclerView.getChildAt(0).top
                val firstVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                val visibleItemCount = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() - firstVisibleItem + 1

                // Offsets are only comparable while the same row is on top; when the top row
                // changes, only mLastOffset is refreshed. Example: last offset -10 and current -40
                // give diff 30. With a previous diff of 20 the total grows by 30; with -5 the
                // total resets to 0.
                if (firstVisibleItem == lastFirstVisibleItem) {
                    val diff = mLastOffset - currentOffset
                    if (diff == 0) {
                        // not scrolled
                        return
                    } else if (diff < 0 && mLastDiff < 0 || 0 < diff && 0 < mLastDiff) {
                        // 前回と同じ方向にスクロール中
                        mTotalScrollThisWay += diff
                    } else {
                        // スクロール方向が変化した
                        mTotalScrollThisWay = 0
                    }

                    val adapter = recyclerView.adapter ?: return

                    // Near the bottom means within two items of the end. Example: itemCount 50,
                    // first row 45 and 4 visible rows give 49 >= 48, so the toolbar is shown.
                    val lastView = firstVisibleItem + visibleItemCount >= adapter.itemCount - 2 // 最下部付近
                    onMainContentScrolledForToolbarAutoShow(firstVisibleItem, mTotalScrollThisWay, lastView)
                    mLastDiff = diff
                }
                mLastOffset = currentOffset
            }
        }
    }

    // RecyclerView スクロール中にオートページャやその他の処理をするためのリスナー
    open inner class MyScrollListenerWithAutoPager : RecyclerView.OnScrollListener() {
        /**
         * -1 until the first callback. It is open to the subclass, which reads it before calling
         * super.
         */
        var mLastFirstVisibleItem = -1
        private var mLastAutoPagerFired = 0L

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val firstVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val visibleItemCount = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() - firstVisibleItem + 1

            // The auto pager is skipped while any job, such as a fetch or a page load, is running.
            if (TPConfig.useAutoPager.value && !pagerFragmentViewModel.isCurrentJobRunning()) {
                fireAutoPager(firstVisibleItem, visibleItemCount)
            }

            // スクロール速度測定
            mScrollingSpeedDetector.add(dy)

            // メイン領域スクロール処理
            onMainContentScrolled(firstVisibleItem, visibleItemCount, mLastFirstVisibleItem != firstVisibleItem)
            if (mLastFirstVisibleItem != firstVisibleItem) {
                mLastFirstVisibleItem = firstVisibleItem
            }
        }

        /**
         * Fires at most once every 3 seconds. The time is recorded only after a real fire, so
         * rejected checks do not restart the wait. A list of size 0 or 1 is skipped.
         */
        private fun fireAutoPager(firstVisibleItem: Int, visibleItemCount: Int) {
            // check time
            if (System.currentTimeMillis() - mLastAutoPagerFired < 3000) {
                logger.d("autopager canceled by time")
                return
            }
            if (mAdapter == null) {
                return  // 未初期化
            }
            var statusListSize = viewModel.getStatusListSize()
            if (statusListSize <= 1) {
                return  // 0, -1 は除外
            }

            // trigger check: (5 列前まで見えた) or (最後尾まで見えた)
            if (!(firstVisibleItem <= statusListSize && statusListSize < firstVisibleItem + visibleItemCount + 5)) {
                return
            }

            // found pager?
            val lastItem = viewModel.getMStatusList()[statusListSize - 2]
            if (!lastItem.type.isPager) {
                return
            }

            // fire
            logger.d("setOnScrollListener.fireAutoPager: found pager")

            // ネットワーク接続チェック
            if (!NetworkUtil.isNetworkAvailable()) {
                logger.i("autopager: ネットワーク未接続なのでオートページャキャンセル")
                return
            }

            firePager(lastItem, statusListSize - 2)
            mLastAutoPagerFired = System.currentTimeMillis()
        }

    }

    /**
     * Keys are ignored while the search box has focus. F, T, P, Q and R are consumed with no
     * action; any other key returns false.
     */
    override fun onKeyUpCompat(keyCode: Int, event: KeyEvent): Boolean {
        // check focus
        if (binding.searchEdit.hasFocus()) {
            // 検索キーワード編集中
            return false
        }

        when (keyCode) {
            KeyEvent.KEYCODE_F,
            KeyEvent.KEYCODE_T,
            KeyEvent.KEYCODE_P,
            KeyEvent.KEYCODE_Q,
            KeyEvent.KEYCODE_R -> {
                return true
            }
        }

        return false
    }

    fun getCurrentPositionListItem(): ListData? {
        // Returns the item at the current scroll position of the adapter, which may be null.
        return mRecyclerViewPresenter.currentPositionListItem(mAdapter)
    }

    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        // Does nothing once the view is gone and the layout reference is null.
        mSwipeRefreshLayout?.isRefreshing = refreshing
    }

    /**
     * ページャを発動する
     *
     * @param position position
     */
    private fun firePager(data: ListData, position: Int) {
        logger.dd { "** ページャ発動, id[${data.id}]" }

        when (data.type) {
            ListData.Type.TW_MODERN_PAGER -> startModernPager(data.castAs(ModernPagingListData::class.java), position, false)
            ListData.Type.FUNCTION_BUTTON -> treatFunctionButton(data.castAs(FunctionButtonListData::class.java))
            else -> {
                // nop
            }
        }
    }

    // ----------------------
    // 多目的ModernPager
    private fun startModernPager(data: ModernPagingListData, position: Int, queryToUser: Boolean) {
        val context = requireContext()

        // ---- pre-process
        val pagerTypeReal = data.pager.guessPagerType
        logger.dd {
            "untilId[${data.pager.untilId}], since[${data.pager.sinceId}], maxResults[${data.pager.maxResults}], " +
                "pagerType[${pagerTypeReal}], position[$position/${viewModel.getStatusListSize()}]"
        }
        // 実行中ならキャンセル
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        // 次の位置がツイートか
        val isNextPositionStatus = viewModel.isNextPositionStatus(position, ListData.Type.TW_TWEET)

        // ---- load
        launch(coroutineContext) {
            viewModel.fetchModernPager(context, isNextPositionStatus, queryToUser, data, position)
        }
    }

}
