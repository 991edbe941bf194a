/*
 * Abstract base for one pager tab: it holds injected services, a fragment-scoped view model and an
 * activity-scoped one. It also runs a coroutine scope whose Job is cancelled when the view or
 * fragment is destroyed and re-created in onViewCreated. Lifecycle callbacks copy the
 * started/stopped state into the view model. On Android 9 and below, storage-writing logic waits
 * for a runtime permission. A RecyclerView touch listener turns pinch gestures into a new font
 * size or thumbnail size: it writes the value to TPConfig, persists it, redraws the tab while the
 * gesture runs, and redraws every tab when the gesture ends.
 */
package com.fennoria.pf_impl

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.FennoRiaInterface
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.FontSize
import com.fennoria.domain.PaneInfo
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.pf_api.BlueskyFragmentViewModelInterface
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_api.MastodonFragmentViewModelInterface
import com.fennoria.pf_api.MisskeyFragmentViewModelInterface
import com.fennoria.pf_api.PagerFragment
import com.fennoria.pf_api.TaittsuuFragmentViewModelInterface
import com.fennoria.pf_api.TwitterFragmentViewModelInterface
import com.fennoria.pf_impl.presenter.RecyclerViewPresenter
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.core.C
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.repository.AccountCacheFileDataStoreWrapper
import com.fennoria.shared_core.util.SharedUtil

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.ui.MyResizableTouchListener
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.saveIntValueAsString

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.ktx.constructPermissionsRequest

/**
 * Subclasses supply the recycler presenter, refresh, reload and swipe-indicator behaviour; this
 * class supplies lifecycle wiring, permissions and pinch-zoom handling.
 */
abstract class PagerFragmentImpl() : PagerFragment(), BottomToolbarListener,
    SwipeRefreshLayout.OnRefreshListener, CoroutineScope {

    /**
     * Horizontal position of the latest ACTION_DOWN on the RecyclerView, written by the inner
     * touch listener before it delegates interception.
     */
    var mLastRecyclerViewTouchX: Float = 0.0f
    /**
     * Set when a multi-touch gesture starts and cleared when it finishes, so it is true only while
     * a pinch is in progress.
     */
    var mMultiTouchZoomingFlag: Boolean = false

    /**
     * Scoped to this fragment and backed by saved state, so it survives configuration changes. The
     * logger and the lifecycle flags both go through it.
     */
    override val pagerFragmentViewModel: PagerFragmentViewModelImpl by viewModels {
        SavedStateViewModelFactory(requireActivity().application, this)
    }
    /**
     * Built with the logger, which resolves the view model, so the first access needs the fragment
     * to be attached to its activity.
     */
    val mediaUrlDispatcher: MediaUrlDispatcher by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED) { parametersOf(logger) }
    val mediaUrlPresenter: MediaUrlPresenterImpl by lazy { MediaUrlPresenterImpl(mediaUrlDispatcher) }
    val eventBus: EventBus by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    val sharedUtilProvider: SharedUtilProvider by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    val activityProvider: ActivityProvider by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    val accountRepository: AccountRepository by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    val accountProvider: AccountProvider by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    val rawDataRepository: RawDataRepository by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED) { parametersOf(logger) }
    val mainUseCaseProvider: MainUseCaseProvider by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    abstract val mRecyclerViewPresenter: RecyclerViewPresenter
    /**
     * Shared by every fragment of the hosting activity; it supplies the current tab and the
     * unread-count event.
     */
    val mainActivityViewModel: MainActivityViewModelImpl by activityViewModels {
        SavedStateViewModelFactory(requireActivity().application, requireActivity())
    }

    var mSwipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Guards the size update and the gesture finish, so a font-size write and the final redraw and
     * save do not interleave.
     */
    var mMultiTouchZoomingLock: Any = Any()

    /**
     * onStart clears this and onStop sets it; pagerFragmentViewModel.mFragmentAlive is always
     * written as its opposite.
     */
    var mStopped: Boolean = false // 今止まっているかどうか（true: 止まっている状態＝バックグランド中であるかまたは破棄されようとしている状態）

    internal val progressSupport by lazy { ProgressDialogSupport() }

    /**
     * Lazy, so the first log call also creates the view model; that is why onCreate uses MyLog
     * before touching the view model.
     */
    val logger: MyLogger by lazy { pagerFragmentViewModel.logger }

    /**
     * A new wrapper keyed by tabAccountId is built on every read, so nothing is cached here.
     */
    val accountCacheFileDataStore: AccountCacheFileDataStoreWrapper get() = AccountCacheFileDataStoreWrapper(tabAccountId)

    /**
     * Registered as a field initializer so that registration happens before the fragment is
     * created. A result without an INSTANCE_NAME extra, including a cancelled one with no data, is
     * ignored.
     */
    val selectInstanceLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { results: ActivityResult ->
            val data = results.data
            val instanceName = data?.getStringExtra("INSTANCE_NAME")
                ?: return@registerForActivityResult
            // The local-timeline intent is launched through the host's launcher; if the fragment
            // is detached, fennoRiaActivity is null and nothing is launched.
            val newIntent = activityProvider.createMainActivityIntentForMstLocalTimeline(requireContext(), instanceName)
            fennoRiaActivity?.timelineLauncher?.launch(newIntent)
        }

    /**
     * The view model is marked alive before super.onCreate. requireArguments throws unless
     * setPaneInfo (or another caller) has set arguments first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        MyLog.dd("■", "start")
        pagerFragmentViewModel.mFragmentAlive = true

        super.onCreate(savedInstanceState)

        pagerFragmentViewModel.onCreate(requireArguments())

        logger.dd("■", "done")
    }

    /**
     * Rebuilt from the current job on every read, so coroutines launched after onViewCreated
     * replaces the job attach to the new one and run on the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    /**
     * A cancelled Job cannot be reused. It is cancelled in onDestroyView or onDestroy and replaced
     * in onViewCreated if it is no longer active.
     */
    private var job: CompletableJob = Job()
    /**
     * Captures the context at the time of access, so a target taken before the job is replaced
     * keeps the old job.
     */
    val coroutineTarget: CoroutineTarget get() = CoroutineTarget(this, coroutineContext)

    override fun onStart() {
        super.onStart()
        logger.ddWithElapsedTime("■", "[{elapsed}ms]", C.sStartedAt)
        mStopped = false
        pagerFragmentViewModel.mFragmentAlive = true
    }

    /**
     * Besides the stopped flag, the view model's current job info is cleared each time the
     * fragment stops.
     */
    override fun onStop() {
        super.onStop()
        logger.ddWithElapsedTime("■", "[{elapsed}ms]", C.sStartedAt)
        mStopped = true
        pagerFragmentViewModel.mFragmentAlive = false
        pagerFragmentViewModel.clearCurrentJobInfo()
    }

    /**
     * The job is cancelled only when it still has children. For example, two running children give
     * n = 2 and cancel; zero children leaves the job active for reuse with the next view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        logger.ddWithElapsedTime("■", "[{elapsed}ms]", C.sStartedAt)

        // children is a Sequence, so count walks it; finished children are no longer listed.
        val n = job.children.count()
        logger.dd("job: children[$n]")
        if (n >= 1) {
            job.cancel()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    val jobStatus: String
        get() = "active[${job.isActive}], completed[${job.isCompleted}], cancelled[${job.isCancelled}]"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logger.ddWithElapsedTime("■", "[{elapsed}ms]", C.sStartedAt)

        // job: cancel だけされていて Job を再セットしていない可能性のための再作成
        logger.dd("job: $jobStatus")
        // A job that was cancelled in onDestroyView reports isActive false and is swapped here
        // before any flow collection starts.
        if (!job.isActive) {
            job = Job()
            logger.dd("job re-created: $jobStatus")
        }

        collectPagerFragmentFlows()
    }

    /**
     * Both collectors are tied to the view lifecycle. The CREATED block runs until the view is
     * destroyed, while the RESUMED block is cancelled on pause and restarted on every resume.
     */
    private fun collectPagerFragmentFlows() {
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                collectPagerFragmentFlowsCreated()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                collectPagerFragmentFlowsResumed()
            }
        }
    }

    abstract override fun onRefresh()

    abstract fun doReload()

    /**
     * Stores the pane as JSON plus its position in the arguments that onCreate hands to the view
     * model. It returns the same fragment so creation can be chained.
     */
    fun setPaneInfo(paneInfo: PaneInfo, position: Int): Fragment {
        arguments = bundleOf(
            "paneInfoJson" to paneInfo.toJsonText(),
            "position" to position
        )
        return this
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Swipe Refresh Layout 関連
    ///////////////////////////////////////////////////////////////////////////////////////////////
    abstract fun setSwipeRefreshLayoutRefreshing(refresh: Boolean)

    /**
     * Runs the logic directly from API 29 on. On API 28 and below, WRITE_EXTERNAL_STORAGE must be
     * granted first, so the logic may never run.
     */
    fun executeWithExternalStoragePermissionCheck(logic: () -> Unit) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            logger.dd("Android 9 (28) 以下では権限が必要")
            executeWithExternalStoragePermissionCheckIn(logic)
        } else {
            logger.dd("Android 10 (29) 以上では権限不要")
            logic()
        }
    }

    /**
     * logic runs only in the granted callback. Denial and never-ask only log or show a dialog, and
     * do not retry.
     */
    private fun executeWithExternalStoragePermissionCheckIn(logic: () -> Unit) {
        constructPermissionsRequest(
            "android.permission.WRITE_EXTERNAL_STORAGE",
            onShowRationale = ::showRationaleForExternalStorage,
            onPermissionDenied = ::showDeniedForExternalStorage,
            onNeverAskAgain = ::showNeverAskForExternalStorage
        ) {
            logic()
        }.launch()
    }

    /**
     * OK resumes the pending request so the system prompt appears; Cancel routes the request to
     * the denied path.
     */
    internal fun showRationaleForExternalStorage(request: PermissionRequest) {
        logger.ii("rationale storage permission")
        MyAlertDialog.Builder(activity)
            .setMessage(com.fennoria.public_resource.R.string.require_storage_permission)
            .setPositiveButton(com.fennoria.common.R.string.common_ok) { _, _ ->
                request.proceed()
            }
            .setNegativeButton(com.fennoria.common.R.string.common_cancel) { _, _ ->
                request.cancel()
            }
            .show()
    }

    internal fun showDeniedForExternalStorage() {
        logger.ww("External storage permission denied")
    }

    /**
     * The dialog cannot be dismissed without OK, which opens this app's details page in system
     * settings; the pending logic is dropped.
     */
    internal fun showNeverAskForExternalStorage() {
        logger.ww("External storage permission denied (never ask)")
        val builder = MyAlertDialog.Builder(activity)
        builder.setMessage(com.fennoria.public_resource.R.string.request_to_grant_storage_permission_on_settings)
        builder.setCancelable(false)
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok) { _, _ ->
            startActivity(SharedUtil.createApplicationDetailsSettingsOpenIntent(requireActivity()))
        }
        builder.show()
    }

    /**
     * An inner class, so it writes the fragment's touch position, flag and lock directly.
     */
    inner class MyResizableTouchListenerWithSaveTouchPos : MyResizableTouchListener() {

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            if (e.action == MotionEvent.ACTION_DOWN) {
                mLastRecyclerViewTouchX = e.x
            }
            return super.onInterceptTouchEvent(rv, e)
        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

        }

        /**
         * When pinch zoom is disabled in TPConfig, touch events never reach the resizing logic.
         * Interception above still records the touch position.
         */
        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            if (TPConfig.enablePinchZoom.value) {
                super.onTouchEvent(rv, e)
            }
        }

        /**
         * For the chosen target, this writes the new value to TPConfig, persists it, redraws only
         * the current tab and shows the value in the title. For multi thumbnails the title doubles
         * it, so a stored 20 shows as 40%.
         */
        override fun onFontSizeUpdated(fontSize: Int) {
            logger.dd("updated")
            synchronized(mMultiTouchZoomingLock) {
                var currentFontSizeWork = fontSize
                val startTime = System.currentTimeMillis()
                // The activity is read once so that every later step in the block uses the same
                // instance.
                val fennoRiaActivity = fennoRiaActivity
                when (mMultiTouchZoomingTarget) {
                    MultiTouchZoomingTarget.Font -> {
                        // フォントサイズ
                        TPConfig.fontSizeList.value = currentFontSizeWork
                        // Font sizes are reloaded from the list value just stored, before the tab
                        // is redrawn.
                        FontSize.load(TPConfig.fontSizeList.value)
                        logger.dWithElapsedTime("FontSizeUpdateLogic: [{elapsed}ms] 文字サイズ反映", startTime)
                    }
                    MultiTouchZoomingTarget.SingleThumbnailImage -> {
                        // サムネイル画像のサイズ1
                        TPConfig.singlePhotoSizePercent.value = currentFontSizeWork
                    }
                    MultiTouchZoomingTarget.MultiThumbnailImage -> {
                        // サムネイル画像のサイズ2
                        TPConfig.multiPhotoSizePercent.value = currentFontSizeWork
                        currentFontSizeWork *= 2
                    }
                    MultiTouchZoomingTarget.LinkThumbnailImage -> {
                        // リンク先サムネイル画像サイズ
                        TPConfig.linkThumbnailSizePercent.value = currentFontSizeWork
                    }
                }

                saveSize()

                fennoRiaActivity?.updateCurrentTabOnly()

                logger.dWithElapsedTime("FontSizeUpdateLogic: [{elapsed}ms] 再描画通知", startTime)

                fennoRiaActivity?.mySetTitleRaw(getString(com.fennoria.shared_core.R.string.app_name) + ": " + currentFontSizeWork + "%", null)

                logger.dWithElapsedTime("FontSizeUpdateLogic: [{elapsed}ms] タイトル更新", startTime)
            }
        }

        /**
         * Returns the next size for a step of incOrDec; zero returns the input unchanged.
         * Thumbnail targets step linearly and are clamped. For example, single 95 with +2 gives
         * 105, which is clamped to 100; multi 10 with -1 gives 8, which is clamped to 10.
         */
        override fun calcFontSize(fontSize: Int, incOrDec: Int): Int {
            if (incOrDec == 0) return fontSize

            return when (mMultiTouchZoomingTarget) {
                MultiTouchZoomingTarget.Font -> {
                    val fontSizeList = FontSize.fontSizeList
                    // 現在のサイズと一致するものを見つける
                    var currentIndex = 10 // 見つからない場合の既定値
                    for (i in fontSizeList.indices) {
                        if (fontSizeList[i] == fontSize) {
                            currentIndex = i
                            break
                        }
                    }
                    // A positive incOrDec moves toward lower indices. For example, a match at
                    // index 3 with incOrDec 1 picks index 2, and -1 picks index 4.
                    val newIndex = currentIndex - incOrDec
                    val newFontSize = fontSizeList[when {
                        newIndex < 0 -> 0
                        newIndex >= fontSizeList.size -> fontSizeList.size - 1
                        else -> newIndex
                    }]
                    newFontSize
                }
                MultiTouchZoomingTarget.SingleThumbnailImage -> {
                    (fontSize + incOrDec * 5).coerceIn(40, 100)
                }
                MultiTouchZoomingTarget.MultiThumbnailImage -> {
                    (fontSize + incOrDec * 2).coerceIn(10, 50)
                }
                MultiTouchZoomingTarget.LinkThumbnailImage -> {
                    (fontSize + incOrDec * 5).coerceIn(40, 100)
                }
            }
        }

        /**
         * The flag is set here without the lock. The target detected from this first event stays
         * in force for the whole gesture and for the saveSize calls it triggers.
         */
        override fun onStartMultiTouch(event: MotionEvent) {
            logger.dd("start")
            mMultiTouchZoomingFlag = true

            // このタッチ開始はどの対象に対してか？
            val detector = MultiTouchZoomingTargetDetector(this@PagerFragmentImpl)
            mMultiTouchZoomingTarget = detector.detectMultiTouchTarget(event)

            logger.dd("target[$mMultiTouchZoomingTarget]")
            fennoRiaActivity?.showAppBarLayoutToolbar(true)
        }

        /**
         * When the fragment has no activity, the flag is still cleared but nothing is redrawn or
         * saved.
         */
        override fun onFinishMultiTouch() {
            logger.dd("finish")
            synchronized(mMultiTouchZoomingLock) {
                mMultiTouchZoomingFlag = false
                val fennoRiaActivity = fennoRiaActivity ?: return@synchronized
                // Every tab is redrawn once here, because during the gesture only the current tab
                // was updated.
                fennoRiaActivity.updateAllTabs()
                doResetAdapter()
                saveSize()
                // The title was overwritten with the size percentage during the gesture, so the
                // unread event is fired again to rebuild it.
                mainActivityViewModel.unreadCountUpdated.call()//タイトルバー側だけunreadをもう一度更新
            }
        }

        /**
         * Starts as Font and is replaced at each gesture start; it is kept on this listener
         * instance between gestures.
         */
        private var mMultiTouchZoomingTarget: MultiTouchZoomingTarget = MultiTouchZoomingTarget.Font
        /**
         * Font goes through TPConfig.saveFontSize. The thumbnail sizes are each written as a
         * string to the default preferences with apply, which returns before the disk write
         * completes.
         */
        private fun saveSize() {
            when (mMultiTouchZoomingTarget) {
                MultiTouchZoomingTarget.Font -> {
                    TPConfig.saveFontSize()
                }
                MultiTouchZoomingTarget.SingleThumbnailImage -> {
                    val editor = PrefUtil.getSharedPreferences().edit()
                    TPConfig.singlePhotoSizePercent.saveIntValueAsString(editor)
                    editor.apply()
                }
                MultiTouchZoomingTarget.MultiThumbnailImage -> {
                    val editor = PrefUtil.getSharedPreferences().edit()
                    TPConfig.multiPhotoSizePercent.saveIntValueAsString(editor)
                    editor.apply()
                }
                MultiTouchZoomingTarget.LinkThumbnailImage -> {
                    val editor = PrefUtil.getSharedPreferences().edit()
                    TPConfig.linkThumbnailSizePercent.saveIntValueAsString(editor)
                    editor.apply()
                }
            }
        }
    }

    /**
     * Null only while detached; an attached activity that does not implement FennoRiaInterface
     * makes the cast throw.
     */
    val fennoRiaActivity: FennoRiaInterface?
        get() = activity as FennoRiaInterface?

    val isCurrentFragment: Boolean
        get() = pagerFragmentViewModel.isCurrentFragment(mainActivityViewModel.currentTab)

    override fun onActivatedOnViewPager() {
        logger.dd("activated")
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd("deactivated")
    }

    override fun onActivatedOnViewPagerCompat() {
        // 何もしない
    }

    override fun onKeyUpCompat(keyCode: Int, event: KeyEvent): Boolean {
        // 未対応の場合は親クラスへ
        return false
    }

    /**
     * The view model decides what a long press does and receives this fragment to act on.
     */
    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return pagerFragmentViewModel.onLongClickBottomToolbarButton(buttonFunction, this)
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ツイート入力関連
    ///////////////////////////////////////////////////////////////////////////////////////////////
    open val tweetReplyLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _: ActivityResult -> }

    /**
     * Each default is an empty object that uses the interface's own member implementations;
     * subclasses for a given service override the matching one.
     */
    open val twitterFragmentViewModel: TwitterFragmentViewModelInterface = object : TwitterFragmentViewModelInterface {}
    open val mastodonFragmentViewModel: MastodonFragmentViewModelInterface = object : MastodonFragmentViewModelInterface {}
    open val taittsuuFragmentViewModel: TaittsuuFragmentViewModelInterface = object : TaittsuuFragmentViewModelInterface {}
    open val misskeyFragmentViewModel: MisskeyFragmentViewModelInterface = object : MisskeyFragmentViewModelInterface {}
    open val blueskyFragmentViewModel: BlueskyFragmentViewModelInterface = object : BlueskyFragmentViewModelInterface {}

    /**
     * Called after a pinch gesture ends, so subclasses can rebuild their adapter with the new
     * sizes.
     */
    open fun doResetAdapter() {
        // サブクラスで必要に応じて上書きする
    }

}
