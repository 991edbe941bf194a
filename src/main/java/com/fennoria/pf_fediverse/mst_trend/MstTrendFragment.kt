/*
 * Shows a trend list as a Compose screen inside a pager page, driven by MstTrendFragmentViewModel.
 * A LazyColumnFragmentDelegate carries the shared lifecycle, dialog, toolbar and flow-collection
 * work, so most overrides just forward to it. onCreate wires the view model to the pager and
 * activity view models, and onViewCreated gives collectFlows to the delegate. While the view is
 * resumed, collectFlows turns view-model events into either a hashtag search screen or a
 * long-click tag menu.
 */
package com.fennoria.pf_fediverse.mst_trend

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.fragment.compose.content
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.Theme
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.lazy_column.LazyColumnFragmentDelegate
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstHashtagSearchActivityPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstTagLongClickMenuPresenter
import com.fennoria.core.C
import com.fennoria.core_fediverse.listdata.MstTagListData
import kotlinx.coroutines.launch

/**
 * Mastodonトレンド一覧表示用Fragment
 */
class MstTrendFragment : PagerFragmentImpl() {

    val viewModel by viewModels<MstTrendFragmentViewModel>()
    private val fragmentDelegate by lazy { LazyColumnFragmentDelegate(this) }

    /**
     * Starts a refresh only when the view model is not already refreshing; a call during a running
     * refresh just logs "cancel", so loads never overlap.
     */
    override fun doReload() {
        logger.dd { "" }
        if (viewModel.isRefreshing.value.not()) {
            logger.dd { "start" }
            viewModel.refresh()
        } else {
            logger.dd { "cancel" }
        }
    }

    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy {
        RecyclerViewPresenter(logger)
    }

    /**
     * Goes through doReload so pull-to-refresh gets the same in-progress guard.
     */
    override fun onRefresh() {
        logger.dd { "start" }
        doReload()
    }

    override fun doResetAdapter() { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd { "start" }

        // The view model is linked to the pager and activity view models before the delegate
        // receives it.
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        fragmentDelegate.onCreate(savedInstanceState, viewModel)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Hosts the Compose screen, themed with the app's current theme at view creation.
        return content {
            androidx.compose.material3.MaterialTheme(Theme.currentTheme.myComposeTheme) {
                MstTrendFragmentScreen(
                    viewModel = viewModel,
                )
            }
        }
    }

    override fun onStart() {
        // The delegate starts before the base class, stops after it, and is destroyed before it.
        fragmentDelegate.onStart()
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        fragmentDelegate.onStop()
    }

    override fun onDestroy() {
        fragmentDelegate.onDestroy()
        super.onDestroy()
    }

    private fun collectFlows() {
        fragmentDelegate.commonCollectFlows(viewModel)

        // Tied to the view lifecycle: collection runs only while RESUMED, is cancelled below that
        // state, and restarts on each resume.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Each flow gets its own child coroutine because collect suspends, and one
                // collector would block the other.
                launch {
                    viewModel.showTrendDetailEvent.collect {
                        logger.dd { "showTrendDetailEvent" }
                        ShowMstHashtagSearchActivityPresenter(this@MstTrendFragment).showHashtagSearchActivity(it)
                    }
                }
                launch {
                    viewModel.showTrendContextMenuEvent.collect {
                        logger.dd { "showTrendContextMenuEvent" }
                        // The event value is wrapped in MstTagListData, which is the form the
                        // long-click menu takes.
                        ShowMstTagLongClickMenuPresenter(this@MstTrendFragment).showMstTagLongClickMenu(MstTagListData(it))
                    }
                }
            }
        }
    }

    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        // Redraws each time this page becomes the active pager page.
        viewModel.redraw()
        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd { "deactivated" }
        super.onDeactivatedOnViewPager()
    }

    override fun setSwipeRefreshLayoutRefreshing(isRefreshing: Boolean) { }
    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fragmentDelegate.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The delegate decides when collectFlows runs.
        fragmentDelegate.onViewCreated { collectFlows() }

        // Logs the time elapsed since C.sStartedAt as the end of the startup sequence.
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return fragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }

    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }
}
