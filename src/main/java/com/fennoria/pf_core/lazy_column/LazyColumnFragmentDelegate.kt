package com.fennoria.pf_core.lazy_column

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core.C
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lifecycle, toolbar and event wiring for a PagerFragmentImpl whose list is a Compose LazyColumn
 * driven by a LazyColumnViewModel.
 */
class LazyColumnFragmentDelegate(
    private val f: PagerFragmentImpl,
) {
    private val mainActivityViewModel: MainActivityViewModelImpl = f.mainActivityViewModel
    private var mCurrentIconDialog: IconAlertDialog? = null
    private val logger = f.logger
    private var lazyColumnViewModel: LazyColumnViewModel? = null

    /**
     * Milliseconds since C.sStartedAt plus the list's scroll position, for log lines.
     */
    private val logDumpText: String
        get() = "[" + (System.currentTimeMillis() - C.sStartedAt) + "ms] pos[" +
                lazyColumnViewModel?.scrollPositionFromScreen?.value + "]"

    /**
     * A fragment recreated from a saved state scrolls back to the position it was saved at.
     */
    fun onCreate(savedInstanceState: Bundle?, lazyColumnViewModel: LazyColumnViewModel) {
        this.lazyColumnViewModel = lazyColumnViewModel
        val savedPosition = savedInstanceState?.getInt(KEY_SCROLL_POSITION, -1) ?: -1
        if (savedPosition >= 0) {
            logger.dd { "restore scroll position[$savedPosition]" }
            lazyColumnViewModel.updateScrollPositionToScreen(savedPosition)
        }
    }

    fun onViewCreated(collectFlows: () -> Unit) {
        logger.dd("!!", logDumpText)

        // 少し遅延してから Flow 監視を設定する
        f.viewLifecycleOwner.lifecycleScope.launch {
            delay(100)
            collectFlows()
            logger.dWithElapsedTime("startupseq[{elapsed}ms] set view model events", C.sStartedAt)
        }
        // The tab's first load (the launcher skips it once a load is pending, running or done)
        lazyColumnViewModel?.startInitialLoaderLauncher(f.isCurrentFragment)
    }

    /**
     * リロードボタンを押下した場合の処理: a running job is cancelled, otherwise the list goes to the
     * top and loads the newer items.
     */
    private fun onClickToolbarUpdateButton(): Boolean {
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            doCancelTask()
        } else {
            logger.d("▽onClickToolbarUpdateButton: リロードボタンによるリロード開始")
            f.pagerFragmentViewModel.scrollToTop()
            f.doReload()
        }
        return true
    }

    /**
     * The full reload (a long press on the reload button): the stored data is deleted and the list
     * loaded again.
     */
    fun observeForceReloadEvent(lazyColumnViewModel: LazyColumnViewModel) {
        f.pagerFragmentViewModel.doForceReloadEvent.observe(f.viewLifecycleOwner) {
            LazyColumnForceReloadUseCase(lazyColumnViewModel, f.requireContext()).start()
        }
    }

    fun commonCollectFlows(lazyColumnViewModel: LazyColumnViewModel) {
        val viewModel = f.pagerFragmentViewModel

        viewModel.scrollUpEvent.observe(f.viewLifecycleOwner) {
            lazyColumnViewModel.scrollUp()
        }
        viewModel.scrollDownEvent.observe(f.viewLifecycleOwner) {
            lazyColumnViewModel.scrollDown()
        }
        viewModel.scrollToTopOrReloadEvent.observe(f.viewLifecycleOwner) {
            // Only an already-at-top list reloads; any other position scrolls to the top first.
            if (lazyColumnViewModel.scrollPositionFromScreen.value == 0) {
                logger.dd { "** リロード開始" }
                f.doReload()
            } else {
                lazyColumnViewModel.updateScrollPositionToScreen(0)
            }
        }

        f.viewLifecycleOwner.lifecycleScope.launch {
            // Collectors run only while the fragment is RESUMED (the tab on screen).
            f.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    viewModel.snackbarOrToastByStringId.collect { messageId ->
                        logger.dd { "snackbarOrToast" }
                        f.fennoRiaActivity?.showSnackbarOrToast(viewModel.tabAccountIdWIN, f.getString(messageId))
                    }
                }
                launch {
                    viewModel.snackbarOrToastByString.collect { (message, useLauncherIcon) ->
                        logger.dd { "snackbarOrToast($message)" }
                        if (useLauncherIcon) {
                            f.fennoRiaActivity?.showSnackbarWithLauncherIcon(message)
                        } else {
                            f.fennoRiaActivity?.showSnackbarOrToast(viewModel.tabAccountIdWIN, message)
                        }
                    }
                }
                launch {
                    viewModel.scrollToTopEvent.collect {
                        logger.dd { "scrollToTopEvent" }
                        lazyColumnViewModel.updateScrollPositionToScreen(0)
                    }
                }
                launch {
                    viewModel.scrollToBottomEvent.collect {
                        logger.dd { "scrollToBottomEvent" }
                        lazyColumnViewModel.updateScrollPositionToScreen(lazyColumnViewModel.itemCount - 1)
                    }
                }
            }
        }
    }

    fun setCurrentDialog(dialog: IconAlertDialog) {
        mCurrentIconDialog = dialog
    }

    fun safeCloseCurrentDialog() {
        // Cleared afterwards, so a second call is a no-op.
        mCurrentIconDialog?.dismiss()
        mCurrentIconDialog = null
    }

    fun onSaveInstanceState(outState: Bundle) {
        val viewModel = lazyColumnViewModel ?: return
        outState.putInt(KEY_SCROLL_POSITION, viewModel.scrollPositionFromScreen.value)
    }

    fun onStart() {
        logger.dd("!!", "------------------------------ " + logDumpText + ", stopped[" + f.mStopped + "] ")
    }

    fun onStop() {
        logger.dd("!!", logDumpText)
        logger.dd("!!", "============================== done")
    }

    fun onDestroy() {
        logger.dd("!!", logDumpText)
    }

    /**
     * Returns true when the button was handled here, false for any other function so the caller
     * can handle it.
     */
    fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> onClickToolbarUpdateButton()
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

    fun onActivatedOnViewPagerToHideFAB() {
        logger.dd { "start" }
        // FAB を隠す
        f.view?.findViewById<View>(R.id.floating_command_button)?.visibility = View.GONE
        mainActivityViewModel.fabEnabled.value = false
    }

    fun doCancelTask() {
        // Only a running job changes the refresh indicator and the toolbar.
        if (!f.pagerFragmentViewModel.isCurrentJobRunning()) {
            return
        }
        f.pagerFragmentViewModel.clearCurrentJobInfo()
        f.setSwipeRefreshLayoutRefreshing(false)
        mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
    }

    private companion object {
        const val KEY_SCROLL_POSITION = "LazyColumnScrollPosition"
    }
}
