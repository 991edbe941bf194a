/*
 * Shows a clips list as a Compose page inside a pager, handing most lifecycle, toolbar and dialog
 * work to a lazy-column delegate while its own view model holds the loading state. On creation the
 * view model is wired to the pager and main-activity view models. Once the view exists, the
 * delegate starts the shared flow collection, and this class adds its own collectors that turn
 * detail, context-menu and pin-toggle events into presenter calls. Reloads reach the view model
 * only when it is not already refreshing, and an initial load is scheduled only for a logged-in
 * account.
 */
package com.fennoria.pf_mky_clips_fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core.C
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.pf_mky_clips_fragment.presenter.ShowMkyClipsClickMenuPresenter
import com.fennoria.pf_mky_clips_fragment.presenter.ShowMkyCreateClipMenuPresenter
import com.fennoria.pf_mky_clips_fragment.presenter.ToggleClipPinnedPresenter
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.lazy_column.LazyColumnFragmentDelegate
import com.fennoria.pf_timeline_fragment_impl.presenter.RecyclerViewPresenter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MkyClipsFragment : PagerFragmentImpl(), BottomToolbarListener {

    /**
     * Built lazily on first use with this fragment as its host, so every forwarded callback below
     * shares one delegate instance.
     */
    private val fragmentDelegate by lazy { LazyColumnFragmentDelegate(this) }

    val viewModel: MkyClipsFragmentViewModel by viewModels()

    /**
     * Supplies the base class with a presenter that shares this fragment's logger.
     */
    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    override fun setSwipeRefreshLayoutRefreshing(isRefreshing: Boolean) {
        // データ更新状態をSwipeRefreshLayoutに設定する関数(このFragmentでは何もしない)
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return fragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }

    /**
     * Long clicks go to the pager view model rather than the delegate, with this fragment passed
     * along; the Boolean result is returned as is.
     */
    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return pagerFragmentViewModel.onLongClickBottomToolbarButton(buttonFunction, this)
    }

    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    override fun doReload() {
        logger.dd("")
        // Prevents a second refresh while one is running: when isRefreshing is true the request is
        // only logged and dropped.
        if (!viewModel.isRefreshing.value) {
            logger.dd("start")
            viewModel.refresh()
        } else {
            logger.dd("cancel")
        }
    }

    override fun doResetAdapter() {
        // Runs the delegate's resume logic with adapterOnly set to true instead of a full resume.
        fragmentDelegate.doResumeLogic(adapterOnly = true)
    }

    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        viewModel.redraw()
        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
        // Sets the shared FAB flag to true after the view model redraw and the delegate's FAB
        // step.
        mainActivityViewModel.fabEnabled.value = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd("start")
        // The view model receives the pager and main-activity view models before the delegate's
        // own onCreate runs.
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        fragmentDelegate.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).also {
            // Ties disposal of the composition to the view's lifecycle owner, so it follows the
            // fragment's view rather than the fragment itself.
            it.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            it.setContent {
                MaterialTheme {
                    MkyClipsFragmentScreen(viewModel = viewModel)
                }
            }
        }
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd("deactivated")
        super.onDeactivatedOnViewPager()
    }

    override fun onDestroy() {
        fragmentDelegate.onDestroy()
        super.onDestroy()
    }

    override fun onRefresh() {
        logger.dd("start")
        doReload()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fragmentDelegate.onSaveInstanceState(outState)
    }

    /**
     * The delegate starts before super.onStart and stops after super.onStop, so the delegate's
     * work runs inside the base class's started span.
     */
    override fun onStart() {
        fragmentDelegate.onStart()
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        fragmentDelegate.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collection starts from the delegate's callback rather than directly, so it begins
        // whenever the delegate invokes that block.
        fragmentDelegate.onViewCreated {
            // メインはここからflow collect開始
            collectFlows()
        }

        if (accountProvider.isAlreadyLogin()) {
            // ログイン済みの場合は、フラグメントが表示されている状態なら少しだけ待ってデータ取得開始、
            // フラグメントが非表示の場合は待ち時間を長くする
            val delayMillis = if (isCurrentFragment()) 10L else 300L
            launch(coroutineContext) {
                delay(delayMillis)
                viewModel.startInitialLoader()
            }
        }

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    // ここから非同期コレクション
    private fun collectFlows() {
        // 共通のFlowを処理
        fragmentDelegate.commonCollectFlows(viewModel)
        viewLifecycleOwner.lifecycleScope.launch {
            // These collectors run only while the view is RESUMED; they are cancelled when it
            // drops below that state and relaunched when it returns.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // 個別のFlowを処理
                launch {
                    viewModel.showDetailEvent.collect { clip ->
                        logger.dd("showDetailEvent")
                        // The non-null assertion throws if fennoRiaActivity is null when a detail
                        // event arrives.
                        LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showClip(clip)
                    }
                }
                launch {
                    viewModel.showContextMenuEvent.collect { clip ->
                        logger.dd("showContextMenuEvent")
                        ShowMkyClipsClickMenuPresenter(this@MkyClipsFragment).showClickMenu(clip)
                    }
                }
                launch {
                    viewModel.toggleClipPinnedEvent.collect { clip ->
                        logger.dd("toggleClipPinnedEvent")
                        ToggleClipPinnedPresenter(this@MkyClipsFragment).toggleClipPinned(clip)
                    }
                }
            }
        }
        // FABクリック時のメニュー表示(ビューライフサイクルに合わせて監視する)
        mainActivityViewModel.fabClicked.observe(viewLifecycleOwner, "MkyClips") {
            // FAB clicks come from a view model shared by all pages, so only the current page
            // shows its menu; any other page logs and returns.
            if (!isCurrentFragment()) {
                logger.dd("not current fragment")
                return@observe
            }
            logger.dd("▼FAB clicked")
            ShowMkyCreateClipMenuPresenter(this).showMenu()
        }
    }

    /**
     * Dialog closing is left entirely to the delegate.
     */
    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }
}
