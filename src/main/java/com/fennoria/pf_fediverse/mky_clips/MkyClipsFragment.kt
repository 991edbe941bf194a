/*
 * Lists clips on a pager page through a Compose screen bound to MkyClipsFragmentViewModel, and
 * forwards most lifecycle and pager callbacks to a LazyColumnFragmentDelegate. onCreate gives the
 * clip view model the pager and main-activity view models before the delegate is initialised with
 * it. onViewCreated passes collectFlows to the delegate as a callback. collectFlows turns view
 * model events (detail, context menu, pin toggle) and the activity's FAB clicks into presenter
 * calls. Reloads go through doReload, which does nothing while a refresh is already running.
 */
package com.fennoria.pf_fediverse.mky_clips

import com.fennoria.core.C
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material3.MaterialTheme
import androidx.fragment.app.viewModels
import androidx.fragment.compose.content
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.Theme
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.lazy_column.LazyColumnFragmentDelegate
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.pf_fediverse.mky_clips.presenter.ShowMkyClipsClickMenuPresenter
import com.fennoria.pf_fediverse.mky_clips.presenter.ShowMkyCreateClipMenuPresenter
import com.fennoria.pf_fediverse.mky_clips.presenter.ToggleClipPinnedPresenter
import com.fennoria.shared_core.AppStartupInfo
import kotlinx.coroutines.launch

/**
 * クリップ一覧フラグメント
 */
class MkyClipsFragment : PagerFragmentImpl() {
    /**
     * Scoped to this fragment by viewModels(), so it survives configuration changes; it only gets
     * its parent view models once onCreate has run.
     */
    val viewModel: MkyClipsFragmentViewModel by viewModels()

    /**
     * Lazy so the delegate is built on first use, which is the onCreate call below.
     */
    private val fragmentDelegate by lazy { LazyColumnFragmentDelegate(this) }

    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy {
        RecyclerViewPresenter(logger)
    }

    /**
     * Uses viewLifecycleOwner, so it must run only after the view exists. Each collector runs only
     * while the view lifecycle is at least RESUMED and is restarted on every resume.
     */
    private fun collectFlows() {
        fragmentDelegate.commonCollectFlows(viewModel)

        // lifecycleScopeを使用して、repeatOnLifecycle + collect
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // 詳細表示
                launch {
                    // Each event carries the clip it refers to; every collector builds a fresh
                    // presenter around this fragment for that single event.
                    viewModel.showDetailEvent.collect { clip ->
                        logger.dd { "showDetailEvent" }
                        LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showClip(clip)
                    }
                }
                // クリックメニュー表示
                launch {
                    viewModel.showContextMenuEvent.collect { clip ->
                        logger.dd { "showContextMenuEvent" }
                        ShowMkyClipsClickMenuPresenter(this@MkyClipsFragment).showClickMenu(clip)
                    }
                }
                // pin toggle
                launch {
                    viewModel.toggleClipPinnedEvent.collect { clip ->
                        logger.dd { "toggleClipPinnedEvent" }
                        ToggleClipPinnedPresenter(this@MkyClipsFragment).toggleClipPinned(clip)
                    }
                }
            }
        }
        // FAB clicks come from the activity-wide view model, which every pager page may observe at
        // the same time.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    mainActivityViewModel.fabClickedEvent.collect {
                        // Only the page now shown in the pager reacts, so one FAB press opens at
                        // most one create-clip menu from this fragment.
                        if (!isCurrentFragment) {
                            logger.dd { "not current fragment" }
                            return@collect
                        }
                        logger.dd { "\u25bcFAB clicked" }
                        ShowMkyCreateClipMenuPresenter(this@MkyClipsFragment).showMenu()
                    }
                }
            }
        }
    }

    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        // TODO 未実装
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return content {
            // The theme is read from Theme.currentTheme when the content is composed.
            MaterialTheme(Theme.currentTheme.myComposeTheme) {
                MkyClipsFragmentScreen(viewModel = viewModel)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentDelegate.onViewCreated { collectFlows() }
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }

    override fun doResetAdapter() {
        // nop
    }

    /**
     * リロード実行
     */
    override fun doReload() {
        logger.dd { "" }
        // Guards against overlapping refreshes: if a pull-to-refresh and a toolbar reload both
        // arrive, the second returns here while isRefreshing is still true.
        if (viewModel.isRefreshing.value) {
            logger.dd { "cancel" }
            return
        }
        logger.dd { "start" }
        viewModel.refresh()
    }

    /**
     * Swipe refresh and programmatic reloads share the same guarded path.
     */
    override fun onRefresh() {
        logger.dd { "start" }
        doReload()
    }

    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        // アクティブになったときにComposeを再描画する
        viewModel.redraw()
        // After the delegate's FAB step, the FAB type is set to AddIcon. Presses on it reach the
        // fabClickedEvent collector, which opens the create-clip menu.
        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
        mainActivityViewModel.setFabType(MainActivityViewModelImpl.FabType.AddIcon)
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd { "deactivated" }
        super.onDeactivatedOnViewPager()
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return fragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd { "start" }
        // 最初に本Fragmentのviewmodelに親Fragmentのviewmodelを設定し、ほかの初期化処理その他で参照できるようにする
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        fragmentDelegate.onCreate(savedInstanceState, viewModel)
    }

    override fun onDestroy() {
        // The delegate is cleaned up before the base class runs its own onDestroy.
        fragmentDelegate.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fragmentDelegate.onSaveInstanceState(outState)
    }

    override fun onStart() {
        // The delegate gets onStart before super.onStart, but onStop only after super.onStop.
        fragmentDelegate.onStart()
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        fragmentDelegate.onStop()
    }
}
