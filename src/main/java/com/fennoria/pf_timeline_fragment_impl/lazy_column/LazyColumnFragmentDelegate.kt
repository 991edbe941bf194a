/*
 * Holds the lazy-column screen logic for a pager fragment: it links view-model events to reload,
 * scroll and message actions, routes bottom-toolbar buttons, and tracks one open icon dialog.
 * onViewCreated waits 100 ms on the view lifecycle scope before it runs the caller's flow setup.
 * LiveData observers are tied to the view lifecycle owner. Flow collectors run only while the
 * fragment is RESUMED. onStart captures the fragment's stopped flag before a 10 ms delayed resume
 * step, and that step only logs and calls the empty restoreScrollPos.
 */
package com.fennoria.pf_timeline_fragment_impl.lazy_column

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core.C
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.shared_core.util.CoroutineUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LazyColumnFragmentDelegate constructor(
    private val f: PagerFragmentImpl,
) {
    private val mainActivityViewModel: MainActivityViewModelImpl = f.mainActivityViewModel
    private var mCurrentIconDialog: IconAlertDialog? = null
    /**
     * Scroll info is captured only in onSaveInstanceState; logDumpText reads its pos, so before
     * any save it shows the default ScrollInfo position.
     */
    private var si = RecyclerViewScrollInfoHelper.ScrollInfo()
    private val logger = f.logger

    /**
     * Runs the given setup lambda between timing logs: sv measures this call alone, while
     * C.sStartedAt measures time since startup.
     */
    private fun setupDelayed(setFlowsProc: () -> Unit) {
        val sv = System.currentTimeMillis()
        logger.d("setupDelayed: start ----------------------------------------")

        logger.ddWithElapsedTime("startupseq[{elapsed}ms] start", C.sStartedAt)

        // ---------- (1)ViewModel の Flow 監視の設定
        setFlowsProc()
        logger.dWithElapsedTime("startupseq[{elapsed}ms] set view model events", C.sStartedAt)

        logger.dWithElapsedTime("setupDelayed: end ---------------------------------------- [{elapsed}ms]", sv)
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] end", C.sStartedAt)
    }

    fun onViewCreated(collectFlows: () -> Unit) {
        logger.dd("!!", logDumpText)

        // 少し遅延してから Flow 監視を設定する
        f.viewLifecycleOwner.lifecycleScope.launch {
            // The delay defers observer setup until after view creation. Because the launch is in
            // the view lifecycle scope, it is cancelled if the view is destroyed first.
            delay(100)
            setupDelayed(collectFlows)
        }
    }

    private val logDumpText: String
        private get() =
            "[" + (System.currentTimeMillis() - C.sStartedAt) + "ms] si.pos[" + si.pos + "]"

    /**
     * リロードボタンを押下した場合の処理
     */
    private fun onClickToolbarUpdateButton(): Boolean {
        // 状態により処理を分岐
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            // Job 停止
            doCancelTask()
        } else {
            // Job 開始
            logger.d("▽onClickToolbarUpdateButton: リロードボタンによるリロード開始")
            // The same button stops a running job or starts a reload, so a press never starts a
            // second job while one is running.
            f.pagerFragmentViewModel.scrollToTop()
            f.doReload()
        }
        // 呼び出し元に「処理された」と伝える
        return true
    }

    fun commonCollectFlows(lazyColumnViewModel: LazyColumnViewModel) {
        val viewModel = f.pagerFragmentViewModel

        // Observers bound to viewLifecycleOwner are removed when the view is destroyed, so
        // handlers from an old view do not outlive it.
        viewModel.doForceReloadEvent.observe(f.viewLifecycleOwner) {
            f.doReload()
        }

        viewModel.scrollUpEvent.observe(f.viewLifecycleOwner) {
        }
        viewModel.scrollDownEvent.observe(f.viewLifecycleOwner) {
        }
        viewModel.scrollToTopOrReloadEvent.observe(f.viewLifecycleOwner) {
            // 先頭へスクロール or リロード
            val pos = lazyColumnViewModel.scrollPositionFromScreen.value
            // If the list is already at position 0, the event reloads. At position 12 it only
            // scrolls to 0, so a second event then reloads.
            if (pos == 0) {
                logger.dd("** リロード開始")
                f.doReload()
            } else {
                lazyColumnViewModel.updateScrollPositionToScreen(0)
            }
        }

        f.viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels the child collectors when the fragment drops below RESUMED
            // and relaunches them on resume, so errors and messages are not shown while paused.
            f.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    lazyColumnViewModel.misskeyExceptionOccurred.collect { e ->
                        logger.ee(e)
                        CoroutineUtil.showCommonErrorMessageToastOrDialog(f.requireContext(), e)
                    }
                }
                launch {
                    viewModel.snackbarOrToastByStringId.collect { messageId ->
                        logger.dd("snackbarOrToast")
                        // If fennoRiaActivity is null, the message is dropped.
                        f.fennoRiaActivity?.showSnackbarOrToast(viewModel.tabAccountIdWIN, messageId)
                    }
                }
                launch {
                    viewModel.snackbarOrToastByString.collect { message ->
                        logger.dd("snackbarOrToast")
                        f.fennoRiaActivity?.showSnackbarOrToast(viewModel.tabAccountIdWIN, message)
                    }
                }
                launch {
                    viewModel.scrollToTopEvent.collect {
                        logger.dd("scrollToTopEvent")
                        lazyColumnViewModel.updateScrollPositionToScreen(0)
                    }
                }
                launch {
                    viewModel.scrollToBottomEvent.collect {
                        logger.dd("scrollToBottomEvent")
                        // The last index is itemCount minus one; with 30 items this scrolls to
                        // index 29.
                        lazyColumnViewModel.updateScrollPositionToScreen(lazyColumnViewModel.itemCount - 1)
                    }
                }
            }
        }
    }

    fun setCurrentDialog(dialog: IconAlertDialog) {
        mCurrentIconDialog = dialog
    }

    /**
     * Dismisses the tracked dialog if there is one and clears the reference, so a second call or a
     * call with no dialog does nothing.
     */
    fun safeCloseCurrentDialog() {
        val dialog = mCurrentIconDialog
        dialog?.dismiss()
        mCurrentIconDialog = null
    }

    fun restoreScrollPos() {}

    fun onSaveInstanceState(outState: Bundle) {
        // Scroll info is saved only once the presenter is initialized; otherwise the bundle gets
        // nothing and si keeps its previous value.
        if (f.mRecyclerViewPresenter.initialized) {
            val helper = RecyclerViewScrollInfoHelper(logger)
            si = helper.getScrollInfo(f.mRecyclerViewPresenter.mRecyclerView)
            si.saveToBundle(outState)
        }
    }

    fun onStart() {
        logger.dd("!!", "------------------------------ " + logDumpText + ", stopped[" + f.mStopped + "] ")
        // The flag is read now, before the delayed coroutine, so doResumeLogic sees its value as
        // of onStart rather than any change during the 10 ms wait.
        val mStopped = f.mStopped

        f.launch {
            delay(10L)
            doResumeLogic(mStopped)
        }
    }

    fun onStop() {
        logger.dd("!!", logDumpText)
        logger.dd("!!", "============================== done")
    }

    fun doResumeLogic(mStopped: Boolean) {
        val sv = System.currentTimeMillis()
        // The delayed call may arrive after the fragment has lost its activity, so a null activity
        // ends it early.
        if (f.activity == null) {
            // Activity が null であればログを出して何もしない
            logger.ww("activity is null")
            return
        }

        logger.dd("!!", "------------------------------" + logDumpText + " resume[" + mStopped + "]")
        // スクロール位置
        restoreScrollPos()
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        logger.iiWithElapsedTime("done[{elapsed}ms]", sv)
    }

    fun onDestroy() {
        logger.dd("!!", logDumpText)
    }

    fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        // Returns true for the three handled functions to mark the press as consumed. Any other
        // function returns false so the caller can handle it.
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> {
                onClickToolbarUpdateButton()
            }
            BottomToolbarFunction.SCROLL_TO_TOP -> {
                // 先頭へ
                f.pagerFragmentViewModel.scrollToTop()
                true
            }
            BottomToolbarFunction.SCROLL_TO_BOTTOM -> {
                // 最下部へ
                f.pagerFragmentViewModel.scrollToBottom()
                true
            }
            else -> false
        }
    }

    fun onActivatedOnViewPagerToHideFAB() {
        logger.dd("start")
        // FAB を隠す
       val fab = f.view?.findViewById<View>(R.id.floating_command_button)
       fab?.visibility = View.GONE
       // Besides hiding the button in this view, the flag is also set false in the activity-wide
       // view model.
       mainActivityViewModel.fabEnabled.value = false
    }

    fun doCancelTask() {
        if (!f.pagerFragmentViewModel.isCurrentJobRunning) {
            // 実行中ジョブ無し → 何もしない
            return
        }
        // Job info is cleared first, then the swipe-refresh spinner is stopped and the toolbar is
        // notified to update its loading state. The early return makes repeated cancels harmless.
        f.pagerFragmentViewModel.clearCurrentJobInfo()
        // UI 更新
        f.setSwipeRefreshLayoutRefreshing(false)
        // ツールバーのローディング状態の更新を通知
        mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
    }

}
