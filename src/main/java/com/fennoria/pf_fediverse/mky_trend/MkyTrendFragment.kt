/*
 * Shows trends in a tab page as a Compose screen driven by MkyTrendFragmentViewModel, and hands
 * most lifecycle, state saving, flow collection, toolbar and dialog work to a
 * LazyColumnFragmentDelegate. onCreate links the view model to the pager and main activity view
 * models before the delegate receives it. onViewCreated lets the delegate start collectFlows,
 * which handles the view model's detail and context-menu events only while the view is resumed.
 * Reloads go through doReload, which starts a refresh only when none is running.
 */
package com.fennoria.pf_fediverse.mky_trend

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

import com.fennoria.core_compose.myComposeTheme
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.Theme
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.lazy_column.LazyColumnFragmentDelegate
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.pf_fediverse.mky_trend.presenter.ShowMkyTendClickMenuPresenter
import com.fennoria.shared_core.AppStartupInfo

import kotlinx.coroutines.launch

class MkyTrendFragment : PagerFragmentImpl() {
    /**
     * Lazy, so the delegate is created on first use, after the fragment itself is constructed.
     */
    private val fragmentDelegate by lazy { LazyColumnFragmentDelegate(this) }
    val viewModel by viewModels<MkyTrendFragmentViewModel>()

    /**
     * Does nothing here; doReload reads the refresh state from viewModel.isRefreshing instead.
     */
    override fun setSwipeRefreshLayoutRefreshing(isRefreshing: Boolean) {
    }

    override fun doResetAdapter() {
    }

    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.logger.dd { "start" }

        //region ViewModel
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        //endregion

        fragmentDelegate.onCreate(savedInstanceState, viewModel)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return content {
            // The theme is taken from Theme.currentTheme each time this content is composed.
            MaterialTheme(Theme.currentTheme.myComposeTheme) {
                MkyTrendFragmentScreen(viewModel = viewModel)
            }
        }
    }

    private fun collectFlows() {
        fragmentDelegate.commonCollectFlows(viewModel)

        //region showTrendEvent
        viewLifecycleOwner.lifecycleScope.launch {
            // Both collectors are cancelled when the view drops below RESUMED and start again on
            // the next resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // UIイベント
                launch {
                    viewModel.showTrendDetailEvent.collect {
                        logger.dd { "showTrendDetailEvent" }
                        // The tag gets a '#' prefix, so tag "news" opens a search for "#news". The
                        // !! throws if the fragment has no activity.
                        LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                            .showSearch("#${it.tag}", null)
                    }
                }
                launch {
                    viewModel.showTrendContextMenuEvent.collect {
                        logger.dd { "showTrendContextMenuEvent" }
                        ShowMkyTendClickMenuPresenter(this@MkyTrendFragment).showClickMenu(it)
                    }
                }
            }
        }
        //endregion
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // collectFlows is passed as a callback so the delegate decides when it runs; it uses
        // viewLifecycleOwner, so it needs the created view.
        fragmentDelegate.onViewCreated { collectFlows() }

        //region startup情報の出力
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        //endregion
    }

    override fun onDestroy() {
        // The delegate is torn down before super.onDestroy. In onStart it runs before super, and
        // in onStop after it.
        fragmentDelegate.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fragmentDelegate.onSaveInstanceState(outState)
    }

    override fun onStart() {
        fragmentDelegate.onStart()
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        fragmentDelegate.onStop()
    }

    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        // The screen is redrawn each time this tab becomes the active page.
        viewModel.redraw()
        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd { "deactivated" }
        super.onDeactivatedOnViewPager()
    }

    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    override fun doReload() {
        logger.dd { "" }
        // A reload requested while a refresh is running only writes a log line.
        if (viewModel.isRefreshing.value) {
            logger.dd { "cancel" }
        } else {
            logger.dd { "start" }
            viewModel.refresh()
        }
    }

    override fun onRefresh() {
        logger.dd { "start" }
        // Swipe-to-refresh goes through doReload, so it keeps the same guard against overlapping
        // refreshes.
        doReload()
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return fragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }

    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }
}
