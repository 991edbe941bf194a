/*
 * Base class for fragments shown in the pager. It wires services injected through Koin and the
 * view models scoped to the fragment and to the activity, ties a coroutine Job to the fragment
 * lifecycle, and runs pinch-zoom resizing of text and thumbnails in a RecyclerView. Arguments
 * stored by setPaneInfo reach pagerFragmentViewModel.onCreate during onCreate. onViewCreated
 * recreates the Job if it was cancelled and starts the view model's lifecycle flows. The inner
 * touch listener shares mMultiTouchZoomingFlag and mMultiTouchZoomingLock with the fragment, sends
 * new sizes through MultiTouchZoomingHelper, saves them and asks for a redraw.
 */
package com.fennoria.pf_core

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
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
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.FennoRiaInterface
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneInfo
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.pf_api.BlueskyFragmentViewModelInterface
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_api.MastodonFragmentViewModelInterface
import com.fennoria.pf_api.MisskeyFragmentViewModelInterface
import com.fennoria.pf_api.PagerFragment
import com.fennoria.pf_api.TaittsuuFragmentViewModelInterface
import com.fennoria.pf_api.TwitterFragmentViewModelInterface
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.ktx.constructPermissionsRequest
import kotlin.coroutines.CoroutineContext

/**
 * ページャフラグメント・ベースクラス
 *
 */
abstract class PagerFragmentImpl : PagerFragment(), BottomToolbarListener, SwipeRefreshLayout.OnRefreshListener,
    CoroutineScope {

    /**
     * Scoped to this fragment; the factory gets the application and this fragment as the
     * saved-state owner. Because of requireActivity(), the first access throws if the fragment is
     * not attached.
     */
    override val pagerFragmentViewModel: PagerFragmentViewModelImpl by viewModels {
        SavedStateViewModelFactory(requireActivity().application, this)
    }

    /**
     * Resolving this passes logger as a parameter, which in turn creates pagerFragmentViewModel,
     * so it must first be used while attached.
     */
    val mediaUrlDispatcher: MediaUrlDispatcher by inject { parametersOf(logger) }
    /**
     * Built once, on first use, around the injected dispatcher.
     */
    val mediaUrlPresenter by lazy { MediaUrlPresenterImpl(mediaUrlDispatcher) }
    val eventBus: EventBus by inject()
    val sharedUtilProvider: SharedUtilProvider by inject()
    val activityProvider: ActivityProvider by inject()
    val accountRepository: AccountRepository by inject()
    val accountProvider: AccountProvider by inject()
    val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    val mainUseCaseProvider: MainUseCaseProvider by inject()

    /**
     * Shared by all fragments of the same activity; the activity is the saved-state owner for its
     * handle.
     */
    val mainActivityViewModel: MainActivityViewModelImpl by activityViewModels {
        SavedStateViewModelFactory(requireActivity().application, requireActivity())
    }

    /**
     * Caches the fragment view model's logger for this fragment instance; the first access goes
     * through the view model factory and needs an attached activity.
     */
    val logger: MyLogger by lazy { pagerFragmentViewModel.logger }

    abstract val mRecyclerViewPresenter: RecyclerViewPresenter

    /**
     * Replaces any existing arguments with the pane info as JSON text and the position, and
     * returns this for chaining. Call it before the fragment is created, because onCreate reads
     * them with requireArguments().
     */
    fun setPaneInfo(paneInfo: PaneInfo, position: Int): Fragment {
        arguments = bundleOf(
            "paneInfoJson" to paneInfo.toJsonText(),
            "position" to position
        )

        return this
    }

    /**
     * Default no-op implementations, so callers always get a non-null object; subclasses override
     * the one for the service they show.
     */
    open val twitterFragmentViewModel: TwitterFragmentViewModelInterface =
        object : TwitterFragmentViewModelInterface {}
    open val mastodonFragmentViewModel: MastodonFragmentViewModelInterface =
        object : MastodonFragmentViewModelInterface {}
    open val taittsuuFragmentViewModel: TaittsuuFragmentViewModelInterface =
        object : TaittsuuFragmentViewModelInterface {}
    open val misskeyFragmentViewModel: MisskeyFragmentViewModelInterface =
        object : MisskeyFragmentViewModelInterface {}
    open val blueskyFragmentViewModel: BlueskyFragmentViewModelInterface =
        object : BlueskyFragmentViewModelInterface {}

    /**
     * Null when detached. The cast throws if the host activity does not implement
     * FennoRiaInterface.
     */
    val fennoRiaActivity
        get() = (activity as FennoRiaInterface?)

    /**
     * True when the view model judges this fragment to be the activity's current tab.
     */
    val isCurrentFragment: Boolean
        get() = pagerFragmentViewModel.isCurrentFragment(mainActivityViewModel.currentTab)

    override fun onActivatedOnViewPager() {
        logger.dd { "activated" }
    }

    /**
     * Set to false in onStart and to true in onStop.
     */
    var mStopped: Boolean = false

    override fun onActivatedOnViewPagerCompat() {
        // nop
    }

    var mSwipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * mFragmentAlive is set before super.onCreate; the view model then reads the arguments, and
     * requireArguments() throws IllegalStateException if setPaneInfo was never called.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        MyLog.dd("■", "start")

        pagerFragmentViewModel.mFragmentAlive = true

        super.onCreate(savedInstanceState)

        pagerFragmentViewModel.onCreate(requireArguments())
        logger.dd("■", "done")
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd { "deactivated" }
    }

    /**
     * Parent of coroutines launched with this fragment as CoroutineScope. Cancelled in onDestroy,
     * and in onDestroyView when it has children; onViewCreated replaces it once it is no longer
     * active.
     */
    private var job: Job = Job()

    /**
     * Computed on each access, so launches after the Job is replaced attach to the new Job, while
     * earlier coroutines stay under the old one.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * A new CoroutineTarget is built on each access from the current context.
     */
    val coroutineTarget
        get() = CoroutineTarget(this, coroutineContext)

    val jobStatus: String
        get() = "active[${job.isActive}], completed[${job.isCompleted}], cancelled[${job.isCancelled}]"

    /**
     * Cancels unconditionally; no new Job is made here.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // 終了時間表示
        logger.ddWithElapsedTime("■", "[{elapsed}ms]", C.sStartedAt)

        // children 確認
        val childrenCount = job.children.count()
        logger.dd { "job: children[$childrenCount]" }
        // Example: two running children lead to a cancel; the next onViewCreated sees isActive
        // false and creates a fresh Job. With zero children the Job stays active and is reused.
        if (childrenCount >= 1) {
            job.cancel()
        }
    }

    /**
     * Default handler only shows an "unsupported" message; subclasses that support emoji picking
     * override it.
     */
    open fun onEmojiPickerSelected(
        selectedEmoji: String,
        isCustomImage: Boolean,
        emojiReactionTargetStatusId: String,
        emojiReactionReloadTargetId: String,
    ) {
        pagerFragmentViewModel.showSnackbarOrToast("この画面は絵文字選択をサポートしていません")
    }

    /**
     * Returns false, so by default the key is not consumed.
     */
    override fun onKeyUpCompat(keyCode: Int, event: KeyEvent): Boolean = false

    /**
     * Delegates to the view model and passes this fragment as the context for the action.
     */
    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return pagerFragmentViewModel.onLongClickBottomToolbarButton(buttonFunction, this)
    }

    override fun onStart() {
        super.onStart()

        // 開始時間表示
        logger.ddWithElapsedTime("■", "[{elapsed}ms]", C.sStartedAt)

        mStopped = false
        // Marks the fragment alive again; onStop clears this.
        pagerFragmentViewModel.mFragmentAlive = true
    }

    override fun onStop() {
        super.onStop()

        // 終了時間表示
        logger.ddWithElapsedTime("■", "[{elapsed}ms]", C.sStartedAt)

        mStopped = true
        pagerFragmentViewModel.mFragmentAlive = false
        // Besides marking the fragment not alive, this clears the view model's current job info on
        // every stop.
        pagerFragmentViewModel.clearCurrentJobInfo()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 開始時間表示
        logger.ddWithElapsedTime("■", "[{elapsed}ms]", C.sStartedAt)

        logger.dd { "job: $jobStatus" }
        // The Job is inactive after a cancel in onDestroyView; without a new Job, coroutines
        // launched in this scope would be cancelled at once.
        if (!job.isActive) {
            // job再生成
            this.job = Job()
            logger.dd { "job re-created: $jobStatus" }
        }

        // Called on every view creation. The collectors run in the view lifecycle scope, so they
        // end with the view and are not duplicated when it is recreated.
        collectPagerFragmentFlows()
    }

    private fun collectPagerFragmentFlows() {
        // repeatOnLifecycle follows the fragment's own lifecycle, while the outer launch is bound
        // to the view lifecycle. The CREATED block runs while the fragment is at least created;
        // the RESUMED block restarts on each resume and is cancelled on pause.
        viewLifecycleOwner.lifecycleScope.launch {
            this@PagerFragmentImpl.repeatOnLifecycle(Lifecycle.State.CREATED) {
                pagerFragmentViewModel.doPagerFragmentImplCreatedFlows(this@PagerFragmentImpl)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            this@PagerFragmentImpl.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                pagerFragmentViewModel.doPagerFragmentImplResumedFlows(this@PagerFragmentImpl)
            }
        }
    }

    abstract override fun onRefresh()

    /**
     * True between the start and finish of a multi-touch gesture.
     */
    var mMultiTouchZoomingFlag: Boolean = false
    /**
     * Guards the gesture-finish and size-update steps of the touch listener.
     */
    var mMultiTouchZoomingLock = Any()

    internal val progressSupport: ProgressDialogSupport by lazy {
        ProgressDialogSupport()
    }

    /**
     * X position of the last ACTION_DOWN seen by the RecyclerView touch listener.
     */
    var mLastRecyclerViewTouchX: Float = 0f

    abstract fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean)

    open fun setCurrentDialog(dialog: IconAlertDialog) {
        // nop
    }

    open fun doResetAdapter() {
        // do nothing
    }

    abstract fun doReload()

    /**
     * Registered as a property initializer, so registration happens before the fragment starts. If
     * the result carries an "INSTANCE_NAME" extra, it builds a local-timeline intent for that
     * instance and launches it through the activity; a result with no data or no extra does
     * nothing.
     */
    val selectInstanceLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val instanceUrl = result.data?.getStringExtra("INSTANCE_NAME")
            if (instanceUrl != null) {
                val context = this.requireContext()
                val intent = activityProvider.createMainActivityIntentForMstLocalTimeline(
                    context,
                    instanceUrl
                )
                // Does nothing when the fragment is detached and fennoRiaActivity is null.
                fennoRiaActivity?.timelineLauncher?.launch(intent)
            }
        }

    /**
     * The result is ignored; the launcher only starts the activity.
     */
    val googleTranslateLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * Open so subclasses can handle picks; by default any result only shows the "unsupported"
     * message.
     */
    open val emojiReactionPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            pagerFragmentViewModel.showSnackbarOrToast("この画面は絵文字選択をサポートしていません")
        }

    open val tweetReplyLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    fun executeWithExternalStoragePermissionCheck(logic: () -> Unit) {
        // Example: on API 28 the WRITE_EXTERNAL_STORAGE request runs first; on API 29 or later
        // logic runs at once without a request.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            logger.dd { "Android 9 (28) 以下では権限が必要" }
            executeWithExternalStoragePermissionCheckIn(logic)
        } else {
            logger.dd { "Android 10 (29) 以上では権限不要" }
            logic()
        }
    }

    private fun executeWithExternalStoragePermissionCheckIn(logic: () -> Unit) {
        // logic runs only after the permission is granted; the rationale, denied and never-ask
        // paths never call it.
        constructPermissionsRequest(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            onShowRationale = ::showRationaleForExternalStorage,
            onPermissionDenied = ::showDeniedForExternalStorage,
            onNeverAskAgain = ::showNeverAskForExternalStorage
        ) {
            logic()
        }.launch()
    }

    internal fun showRationaleForExternalStorage(request: PermissionRequest) {
        logger.ii("rationale storage permission")

        // OK continues the pending request through proceed(), and Cancel stops it through
        // cancel().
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

    internal fun showNeverAskForExternalStorage() {
        logger.ww("External storage permission denied (never ask)")

        // The dialog cannot be dismissed by back or an outside tap; OK opens this app's details
        // screen in system settings so the user can grant the permission there.
        val builder = MyAlertDialog.Builder(activity)
        builder.setMessage(com.fennoria.public_resource.R.string.request_to_grant_storage_permission_on_settings)
        builder.setCancelable(false)
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok) { _, _ ->
            // アプリ設定画面を開く
            startActivity(SharedUtil.createApplicationDetailsSettingsOpenIntent(requireActivity()))
        }
        builder.show()
    }

    /**
     * A new wrapper for tabAccountId is built on every access.
     */
    val accountCacheFileDataStore
        get() = AccountCacheFileDataStoreWrapper(
            tabAccountId
        )

    inner class MyResizableTouchListenerWithSaveTouchPos : MyResizableTouchListener() {

        // One helper per listener instance; it holds the current zoom target and the sizes to
        // save.
        private val helper = MultiTouchZoomingHelper(this@PagerFragmentImpl.logger)

        /**
         * マルチタッチ開始時の処理を実装する
         *
         * @param oEvent [in]
         */
        override fun onStartMultiTouch(oEvent: MotionEvent) {
            logger.dd { "start" }

            // マルチタッチ開始
            mMultiTouchZoomingFlag = true
            // The target chosen from the first event of the gesture decides which size is scaled,
            // updated and reported by getCurrentFontSize.
            helper.zoomingTarget =
                MultiTouchZoomingTargetDetector(this@PagerFragmentImpl).detectMultiTouchTarget(oEvent)
            logger.dd { "target[${helper.zoomingTarget}]" }

            // ツールバーを表示する
            fennoRiaActivity?.showAppBarLayoutToolbar(true)
        }

        /**
         * マルチタッチ終了時の処理を実装する
         *
         */
        override fun onFinishMultiTouch() {
            logger.dd { "finish" }

            // Clears the flag, asks every tab to redraw, resets the adapter (a no-op by default),
            // saves the sizes and signals an unread-count update, all as one step under the lock.
            synchronized(mMultiTouchZoomingLock) {
                // マルチタッチ終了
                mMultiTouchZoomingFlag = false

                // 全タブの再描画通知
                pagerFragmentViewModel.updateAllTabs()
                doResetAdapter()

                helper.save()
                mainActivityViewModel.unreadCountUpdated.call()
            }
        }

        /**
         * 文字・アイコンサイズの変更値を再計算する
         *
         * @param iSize [in]
         * @param iBase [in]
         * @return サイズ
         */
        override fun calcFontSize(iSize: Int, iBase: Int): Int {
            // Delegates to the helper, which scales for the current zoom target.
            return helper.calcFontSize(iSize, iBase)
        }

        /**
         * 新たな文字・アイコンサイズを保存する
         *
         */
        override fun onFontSizeUpdated(newSize: Int) {
            logger.dd { "updated" }
            synchronized(mMultiTouchZoomingLock) {
                // Start time for the elapsed-time logs below.
                val t = System.currentTimeMillis()

                // アクティビティを取得
                val tp = fennoRiaActivity

                // 更新チェック
                val changedValue = helper.updateSize(newSize) ?: run {
                    logger.dd { "no change" }
                    return
                }

                helper.save()

                // 再描画を担当タブだけに通知
                tp?.updateCurrentTabOnly()
                logger.dWithElapsedTime("FontSizeUpdateLogic: [{elapsed}ms] 再描画通知", t)
                // Example: a changed value of 120 sets the title to the app name followed by ":
                // 120%".
                tp?.mySetTitleRaw("${getString(com.fennoria.shared_core.R.string.app_name)}: $changedValue%", null)
                logger.dWithElapsedTime("FontSizeUpdateLogic: [{elapsed}ms] タイトル更新", t)
            }
        }

        // Ignores requests from child views to stop intercepting touch events.
        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            // nop
        }

        override fun onInterceptTouchEvent(rv: RecyclerView, oEvent: MotionEvent): Boolean {

            if (oEvent.action == MotionEvent.ACTION_DOWN) {
                // Recorded on every down event whatever the pinch-zoom setting is, because this
                // method always runs.
                mLastRecyclerViewTouchX = oEvent.x
            }

            return super.onInterceptTouchEvent(rv, oEvent)
        }

        override fun onTouchEvent(rv: RecyclerView, oEvent: MotionEvent) {
            // With pinch zoom turned off in the config, touch events never reach the base
            // listener, so no resizing happens.
            if (TPConfig.enablePinchZoom.value) {
                super.onTouchEvent(rv, oEvent)
            }
        }

        /**
         * マルチタッチ対象の現在のサイズを返す
         *
         * @return サイズ
         */
        override fun getCurrentFontSize(): Int {
            // Returns the stored config value for the target chosen at gesture start; for example,
            // Font reads fontSizeList and MultiThumbnailImage reads multiPhotoSizePercent.
            return when (helper.zoomingTarget) {
                MultiTouchZoomingTarget.Font -> TPConfig.fontSizeList.value
                MultiTouchZoomingTarget.SingleThumbnailImage -> TPConfig.singlePhotoSizePercent.value
                MultiTouchZoomingTarget.MultiThumbnailImage -> TPConfig.multiPhotoSizePercent.value
                MultiTouchZoomingTarget.LinkThumbnailImage -> TPConfig.linkThumbnailSizePercent.value
            }
        }
    }
}
