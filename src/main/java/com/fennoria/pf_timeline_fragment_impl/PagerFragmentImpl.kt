/*
 * Base class for one timeline pane inside a pager. It gathers the services injected by Koin and
 * the view models, and runs a coroutine scope built on a Job that onViewCreated re-creates and
 * that onDestroyView and onDestroy cancel. It also supplies a pinch-zoom touch listener that
 * changes the font size or a thumbnail size while the fingers move, then saves the result when the
 * gesture ends. Arguments set by setPaneInfo must exist before onCreate, which passes them to the
 * fragment's view model. Subclasses supply the RecyclerView presenter, refresh and reload, and may
 * replace the per-service list-created handlers.
 */
package com.fennoria.pf_timeline_fragment_impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.C
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.FennoRiaInterface
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.FontSize
import com.fennoria.domain.PaneInfo
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.pf_api.PagerFragment
import com.fennoria.pf_timeline_fragment_impl.presenter.MediaUrlPresenterImpl
import com.fennoria.pf_timeline_fragment_impl.presenter.RecyclerViewPresenter
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.repository.AccountCacheFileDataStoreWrapper
import jp.quasatro.ui.MyResizableTouchListener
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.saveIntValueAsString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import kotlin.coroutines.CoroutineContext

/**
 * As a CoroutineScope, coroutines launched on this fragment run on the main dispatcher under the
 * current job, so cancelling that job cancels them.
 */
abstract class PagerFragmentImpl : PagerFragment(), SwipeRefreshLayout.OnRefreshListener, CoroutineScope {
    // SwipeRefreshLayout
    var mSwipeRefreshLayout: SwipeRefreshLayout? = null

    // フラグメントライフサイクル
    var mStopped = false

    // タッチ座標
    var mLastRecyclerViewTouchX: Float = 0.toFloat()

    // ピンチ操作中か
    var mMultiTouchZoomingFlag: Boolean = false

    /**
     * Each subclass must supply this presenter.
     */
    abstract val mRecyclerViewPresenter: RecyclerViewPresenter

    /**
     * Scoped to this fragment, with the fragment acting as the saved-state owner; pane arguments
     * are loaded into it in onCreate.
     */
    override val pagerFragmentViewModel: PagerFragmentViewModelImpl by viewModels {
        SavedStateViewModelFactory(requireActivity().application, this)
    }

    /**
     * Resolved with the logger as a parameter, so first use also reads pagerFragmentViewModel
     * through logger.
     */
    val mediaUrlDispatcher: MediaUrlDispatcher by inject {
        parametersOf(
            logger
        )
    }
    /**
     * Built on first use, around the injected dispatcher.
     */
    val mediaUrlPresenter: MediaUrlPresenterImpl by lazy {
        MediaUrlPresenterImpl(
            mediaUrlDispatcher
        )
    }
    val eventBus: EventBus by inject()
    val sharedUtilProvider: SharedUtilProvider by inject()
    val activityProvider: ActivityProvider by inject()
    val accountRepository: AccountRepository by inject()
    val accountProvider: AccountProvider by inject()
    val rawDataRepository: RawDataRepository by inject {
        parametersOf(
            logger
        )
    }
    val mainUseCaseProvider: MainUseCaseProvider by inject()

    /**
     * Owned by the activity, so all tabs hosted by it share this one instance.
     */
    val mainActivityViewModel: MainActivityViewModelImpl by activityViewModels {
        SavedStateViewModelFactory(requireActivity().application, requireActivity())
    }

    /**
     * コルーチンスコープ
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    /**
     * Not final: onViewCreated swaps in a new Job once the old one is no longer active, and
     * coroutineContext reads whichever job is current.
     */
    private var job: Job = Job()

    /**
     * A new wrapper is created on every access, bound to the tabAccountId current at that moment.
     */
    val accountCacheFileDataStore: AccountCacheFileDataStoreWrapper
        get() = AccountCacheFileDataStoreWrapper(tabAccountId)

    // ロガー
    val logger: MyLogger by lazy {
        // Comes from the view model, so it is only usable once the view model can be created.
        pagerFragmentViewModel.logger
    }

    /**
     * Built fresh on each access, so it captures the job current at that moment rather than one
     * cancelled earlier.
     */
    val coroutineTarget: CoroutineTarget
        get() = CoroutineTarget(this, coroutineContext)

    /**
     * Registered while the fragment is being constructed; the result callback ignores every
     * result.
     */
    open val tweetReplyLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        }

    ///////////////////////////////////////////////////////////////////////////
    // ViewModel

    open val twitterFragmentViewModel: TwitterFragmentViewModelInterface =
        object : TwitterFragmentViewModelInterface {
            // Default handler does nothing; subclasses override the property to react to a created
            // list.
            override fun onTwitterListCreated(intent: Intent?, pagerFragmentImpl: PagerFragmentImpl) {
            }
        }
    open val mastodonFragmentViewModel: MastodonFragmentViewModelInterface =
        object : MastodonFragmentViewModelInterface {
            override fun onMastodonListCreated(intent: Intent?, pagerFragmentImpl: PagerFragmentImpl) {
            }
        }
    open val misskeyFragmentViewModel: MisskeyFragmentViewModelInterface =
        object : MisskeyFragmentViewModelInterface {
            override fun onCreate(pagerFragmentViewModel: PagerFragmentViewModelImpl) {
            }

            override fun onMisskeyListCreated(intent: Intent?, pagerFragmentImpl: PagerFragmentImpl, context: Context) {
            }
        }

    /**
     * Only RESULT_OK results are forwarded, with their data, which may be null; a cancelled
     * activity is ignored.
     */
    val createTwitterListForAddUserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                twitterFragmentViewModel.onTwitterListCreated(result.data, this)
            }
        }

    val createMastodonListForAddUserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                mastodonFragmentViewModel.onMastodonListCreated(result.data, this)
            }
        }

    val createMisskeyListForAddUserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // requireContext throws if the fragment is no longer attached when the result
                // arrives.
                misskeyFragmentViewModel.onMisskeyListCreated(result.data, this, requireContext())
            }
        }

    ///////////////////////////////////////////////////////////////////////////
    // ライフサイクル

    override fun onCreate(savedInstanceState: Bundle?) {
        // Uses MyLog directly rather than the logger property.
        MyLog.dd("■", "start")

        // フラグメント生存フラグ
        pagerFragmentViewModel.setMFragmentAlive(true)

        // Runs before super.onCreate and before the view model has read the pane arguments.
        misskeyFragmentViewModel.onCreate(pagerFragmentViewModel)

        super.onCreate(savedInstanceState)

        // requireArguments throws if no arguments were set, for example when setPaneInfo was never
        // called.
        pagerFragmentViewModel.onCreate(requireArguments())

        logger.dd("■", "done")
    }

    /**
     * Base version only logs; subclasses add behaviour.
     */
    override fun onActivatedOnViewPager() {
        logger.dd("activated")
        // override in sub classes
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd("deactivated")
        // override in sub classes
    }

    override fun onActivatedOnViewPagerCompat() {
        // override in sub classes
    }

    abstract override fun onRefresh()

    abstract fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean)

    override fun onStart() {
        super.onStart()
        logger.ddWithElapsedTime("■", "[{elapsed}ms]", C.sStartedAt)
        // Undoes what onStop set, so the view model again treats the fragment as alive.
        mStopped = false
        pagerFragmentViewModel.setMFragmentAlive(true)
    }

    /**
     * Null while detached. It throws if the host activity does not implement FennoRiaInterface.
     */
    val fennoRiaActivity: FennoRiaInterface?
        get() {
            return activity as FennoRiaInterface?
        }

    /**
     * ピンチ操作でフォントサイズやサムネイルサイズを変更し、タッチ位置も記録するタッチリスナ
     */
    inner class MyResizableTouchListenerWithSaveTouchPos : MyResizableTouchListener() {
        /**
         * When pinch zoom is turned off in the config, touch events are dropped here and never
         * reach the resize logic.
         */
        override fun onTouchEvent(recyclerView: RecyclerView, event: MotionEvent) {
            if (TPConfig.enablePinchZoom.value) {
                super.onTouchEvent(recyclerView, event)
            }
        }

        /**
         * Ignores requests from children to stop interception.
         */
        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            // なにもしない
        }

        /**
         * Chosen when a multi-touch gesture starts; currentFontSize, calcFontSize,
         * onFontSizeUpdated and onFinishMultiTouch all branch on it.
         */
        private var mMultiTouchZoomingTarget = MultiTouchZoomingTarget.Font

        override fun onStartMultiTouch(event: MotionEvent) {
            logger.dd("start")
            mMultiTouchZoomingFlag = true
            // The detector inspects the starting event to decide whether font size or one of the
            // thumbnail sizes is being changed.
            mMultiTouchZoomingTarget = MultiTouchZoomingTargetDetector(this@PagerFragmentImpl).detectMultiTouchTarget(event)
            logger.dd("target[$mMultiTouchZoomingTarget]")
            fennoRiaActivity?.showAppBarLayoutToolbar(true)
        }

        override fun onFinishMultiTouch() {
            logger.dd("finish")
            // Uses the same lock as onFontSizeUpdated, so a final save cannot interleave with a
            // live update.
            synchronized(mMultiTouchZoomingLock) {
                mMultiTouchZoomingFlag = false
                val act = fennoRiaActivity
                if (act != null) {
                    // 全タブに通知
                    act.updateAllTabs()
                    doResetAdapter()

                    // 現在値をファイルに保存
                    when (mMultiTouchZoomingTarget) {
                        MultiTouchZoomingTarget.Font -> TPConfig.saveFontSize()
                        MultiTouchZoomingTarget.SingleThumbnailImage -> {
                            // The edit block writes to SharedPreferences with apply by default, so
                            // the file write happens asynchronously.
                            PrefUtil.sharedPreferences.edit {
                                TPConfig.singlePhotoSizePercent.saveIntValueAsString(this)
                            }
                        }
                        MultiTouchZoomingTarget.MultiThumbnailImage -> {
                            PrefUtil.sharedPreferences.edit {
                                TPConfig.multiPhotoSizePercent.saveIntValueAsString(this)
                            }
                        }
                        MultiTouchZoomingTarget.LinkThumbnailImage -> {
                            PrefUtil.sharedPreferences.edit {
                                TPConfig.linkThumbnailSizePercent.saveIntValueAsString(this)
                            }
                        }
                    }

                    // 未読数ラベルを更新
                    mainActivityViewModel.unreadCountUpdated.call()
                }
            }
        }

        /**
         * Gives the resize logic its starting value for the active target: the font size itself or
         * a thumbnail percentage.
         */
        override val currentFontSize: Int
            get() {
                return when (mMultiTouchZoomingTarget) {
                    MultiTouchZoomingTarget.Font -> TPConfig.fontSizeList.value
                    MultiTouchZoomingTarget.SingleThumbnailImage -> TPConfig.singlePhotoSizePercent.value
                    MultiTouchZoomingTarget.MultiThumbnailImage -> TPConfig.multiPhotoSizePercent.value
                    MultiTouchZoomingTarget.LinkThumbnailImage -> TPConfig.linkThumbnailSizePercent.value
                }
            }

        /**
         * A zero delta returns the input unchanged. For Font, the result steps through
         * FontSize.getFontSizeList by index, moving against the sign of delta and clamped to the
         * list bounds. For example, a value at index 3 with delta 2 gives the entry at index 1.
         * Thumbnails change linearly and are clamped: single 60 with delta 3 gives 75, while 98
         * with delta 1 gives 103, clipped to 100; multi 49 with delta 1 gives 51, clipped to 50.
         */
        override fun calcFontSize(currentFontSize: Int, delta: Int): Int {
            if (delta == 0) {
                return currentFontSize
            }
            return when (mMultiTouchZoomingTarget) {
                MultiTouchZoomingTarget.Font -> {
                    val fontSizeList = FontSize.getFontSizeList()
                    // 現在のインデックス位置を検出
                    var currentIndex = 10 // default
                    for (i in fontSizeList.indices) {
                        if (fontSizeList[i] == currentFontSize) {
                            currentIndex = i
                            break
                        }
                    }
                    // 増減
                    currentIndex += -delta
                    // 範囲クリップ
                    if (currentIndex < 0) {
                        currentIndex = 0
                    } else if (currentIndex >= fontSizeList.size) {
                        currentIndex = fontSizeList.size - 1
                    }
                    // 設定
                    fontSizeList[currentIndex]
                }
                MultiTouchZoomingTarget.SingleThumbnailImage -> (currentFontSize + 5 * delta).coerceIn(40, 100)

                MultiTouchZoomingTarget.MultiThumbnailImage -> (currentFontSize + 2 * delta).coerceIn(10, 50)

                MultiTouchZoomingTarget.LinkThumbnailImage -> (currentFontSize + 5 * delta).coerceIn(40, 100)
            }
        }

        /**
         * Applies each intermediate value while fingers move. For Font it stores the value, then
         * reloads FontSize from the config. Only the current tab is redrawn, and the title shows
         * the value followed by %.
         */
        override fun onFontSizeUpdated(fontSize: Int) {
            logger.dd("updated")

            synchronized(mMultiTouchZoomingLock) {
                // リアルタイム更新
                val start = System.currentTimeMillis()
                val act = fennoRiaActivity
                when (mMultiTouchZoomingTarget) {
                    MultiTouchZoomingTarget.Font -> {
                        TPConfig.fontSizeList.value = fontSize
                        FontSize.load(TPConfig.fontSizeList.value)
                        logger.dWithElapsedTime("FontSizeUpdateLogic: [{elapsed}ms] 文字サイズ反映", start)
                    }

                    MultiTouchZoomingTarget.SingleThumbnailImage -> TPConfig.singlePhotoSizePercent.value = fontSize
                    MultiTouchZoomingTarget.MultiThumbnailImage -> TPConfig.multiPhotoSizePercent.value = fontSize
                    MultiTouchZoomingTarget.LinkThumbnailImage -> TPConfig.linkThumbnailSizePercent.value = fontSize

                }

                // 親画面の再描画通知
                act?.updateCurrentTabOnly()
                logger.dWithElapsedTime("FontSizeUpdateLogic: [{elapsed}ms] 再描画通知", start)

                // 親画面のタイトル反映
                act?.mySetTitleRaw("${getString(R.string.app_name)}: $fontSize%", null)
                logger.dWithElapsedTime("FontSizeUpdateLogic: [{elapsed}ms] タイトル更新", start)
            }

        }

        /**
         * Records the x of each ACTION_DOWN into mLastRecyclerViewTouchX, then leaves the
         * interception decision to the base listener.
         */
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            // タッチ開始位置を保存
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    mLastRecyclerViewTouchX = e.x
                }
            }

            return super.onInterceptTouchEvent(rv, e)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logger.ddWithElapsedTime("■", "[{elapsed}ms]", C.sStartedAt)
        logger.dd("job: $jobStatus")

        // job の再設定
        if (!job.isActive) {
            job = Job()
            logger.dd("job re-created: $jobStatus")
        }

        // イベントバインド
        setViewModelEvents()
    }

    /**
     * イベントバインド
     */
    private fun setViewModelEvents() {
        // ボトムツールバーのローディング表示
        pagerFragmentViewModel.toolbarLoading.observe(viewLifecycleOwner) { show ->
            if (show) {
                // Bound to viewLifecycleOwner, so updates stop when the view is destroyed. True
                // marks the current job running and false clears it; both cases then notify the
                // activity so the bottom toolbar refreshes.
                pagerFragmentViewModel.setCurrentJobRunning()
                logger.dd("updateMainToolbar(running)")
            } else {
                pagerFragmentViewModel.clearCurrentJobInfo()
                logger.dd("updateMainToolbar(clear)")
            }
            // 変更を通知
            mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
        }
    }

    /**
     * Diagnostic text of the current job's state, used in log lines.
     */
    val jobStatus: String
        get() {
            return "active[${job.isActive}], completed[${job.isCompleted}], cancelled[${job.isCancelled}]"
        }

    /**
     * Called when a pinch gesture ends; the default does nothing.
     */
    open fun doResetAdapter() {
        // do nothing
    }

    abstract fun doReload()

    override fun onStop() {
        super.onStop()
        logger.ddWithElapsedTime("■", "[{elapsed}ms]", C.sStartedAt)
        mStopped = true
        // Pairs with onStart. Also clears the current-job info that the toolbarLoading observer
        // may have set.
        pagerFragmentViewModel.setMFragmentAlive(false)
        pagerFragmentViewModel.clearCurrentJobInfo()
    }

    fun isCurrentFragment(): Boolean {
        // Compares this pane against the tab the activity view model reports as current.
        return pagerFragmentViewModel.isCurrentFragment(mainActivityViewModel.currentTab)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        logger.ddWithElapsedTime("■", "[{elapsed}ms]", C.sStartedAt)
        // CoroutineScope も合わせて破棄
        val jobCount = job.children.count()
        logger.dd("job: children[$jobCount]")
        // Cancels only when coroutines are still attached; a job with no children stays active and
        // is reused by the next onViewCreated.
        if (jobCount >= 1) {
            job.cancel()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Always cancels here, whatever onDestroyView did.
        job.cancel()
    }

    override fun onKeyUpCompat(keyCode: Int, event: KeyEvent): Boolean {
        // Reports the key as not handled.
        return false
    }

    // Synchronize Lock
    var mMultiTouchZoomingLock: Any = Any()

    /**
     * Replaces the whole arguments bundle with the pane's JSON and its position, which onCreate
     * later reads. Returns this so creation and setup can be chained.
     */
    fun setPaneInfo(paneInfo: PaneInfo, position: Int): Fragment {
        arguments = bundleOf(
            "paneInfoJson" to paneInfo.toJsonText(),
            "position" to position
        )
        return this
    }

    ///////////////////////////////////////////////////////////////////////////
    // TwitLonger対応

    fun showTwitLongerStatus(url: String?) {
        // A null url does nothing.
        url ?: return
        val fennoRiaActivity = fennoRiaActivity
        // The dialog is shown only while an activity is attached. The confirm action reads
        // fennoRiaActivity again when pressed, so it does nothing if the fragment has been
        // detached since; the other action does nothing.
        fennoRiaActivity?.mainUseCaseProvider?.showTwitLongerUrlDialog(
            requireContext(),
            lifecycleScope,
            url,
            {
                this@PagerFragmentImpl.fennoRiaActivity?.openExternalBrowser(url)
            },
            {
                // do nothing
            }
        )
    }
}
