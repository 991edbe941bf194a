/*
 * Shows a trend list as one page of a pager, drawing it with Compose and handing list lifecycle,
 * toolbar clicks and dialogs to a LazyColumnFragmentDelegate. The view model is wired to the pager
 * and activity view models in onCreate. If the account is logged in, onViewCreated starts its
 * first load after a short delay. While the view is resumed, two view-model event flows open a
 * hashtag search or a context menu for a trend. Reloads are skipped while a refresh is already
 * running.
 */
package com.fennoria.pf_mky_trend_fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core.C
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.pf_mky_trend_fragment.presenter.ShowMkyTendClickMenuPresenter
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.lazy_column.LazyColumnFragmentDelegate
import com.fennoria.pf_timeline_fragment_impl.presenter.RecyclerViewPresenter
import g0.r0_2
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MkyTrendFragment : PagerFragmentImpl(), BottomToolbarListener {
    /**
     * Created lazily on first use, which is in onCreate; most lifecycle callbacks below then
     * forward to this same instance.
     */
    private val fragmentDelegate by lazy { LazyColumnFragmentDelegate(this) }
    val viewModel by viewModels<MkyTrendFragmentViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd("start")
        // The view model is given the pager and main activity view models before the delegate's
        // own onCreate runs.
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        fragmentDelegate.onCreate(savedInstanceState)
    }

    @Suppress("UnnecessaryVariable")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val composeView = ComposeView(requireContext()).apply {
            // Disposes the composition with the view tree's lifecycle rather than the fragment's,
            // so a pager page whose view is destroyed but whose fragment is kept drops its Compose
            // content.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                r0_2.a {
                    MkyTrendFragmentScreen(viewModel = viewModel)
                }
            }
        }
        return composeView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The delegate calls back into collectFlows, so flow collection starts when the delegate
        // decides during view creation.
        fragmentDelegate.onViewCreated { collectFlows() }
        if (accountProvider.isAlreadyLogin()) {
            // For example, an off-screen page waits 300 ms before loading, while the visible page
            // waits only 10 ms.
            val delayMillis = if (isCurrentFragment()) 10L else 300L // ログイン済みで、表示中でなければ、待ち時間を長くする
            // Runs only for a logged-in account; otherwise no initial load is started from here.
            launch(coroutineContext) {
                delay(delayMillis)
                viewModel.startInitialLoader()
            }
        }
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    private fun collectFlows() {
        fragmentDelegate.commonCollectFlows(viewModel)
        viewLifecycleOwner.lifecycleScope.launch {
            // Both collectors are cancelled when the view leaves RESUMED and restarted on resume,
            // so events are not handled while the page is paused.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    viewModel.showTrendDetailEvent.collect {
                        logger.dd("showTrendDetailEvent")
                        // Needs an attached activity, since the non-null assertion throws
                        // otherwise; a tag "kotlin" becomes the search query "#kotlin".
                        LaunchMkyMainActivityPresenter(
                            fennoRiaActivity!!,
                            tabAccountIdWIN
                        ).showSearch("#" + it.tag, null)
                    }
                }
                launch {
                    viewModel.showTrendContextMenuEvent.collect {
                        logger.dd("showTrendContextMenuEvent")
                        ShowMkyTendClickMenuPresenter(this@MkyTrendFragment).showClickMenu(it)
                    }
                }
            }
        }
    }

    override val mRecyclerViewPresenter: RecyclerViewPresenter
            by lazy { RecyclerViewPresenter(logger) }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fragmentDelegate.onSaveInstanceState(outState)
    }

    override fun onStart() {
        // The delegate's start runs before super, while for stop it runs after super.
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

    override fun doResetAdapter() {
        // Resetting the adapter runs the delegate's resume logic with its flag set to true.
        fragmentDelegate.doResumeLogic(true)
    }

    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }

    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        // Redraws on every activation, so a page that was off-screen refreshes its content when it
        // is selected.
        viewModel.redraw()
        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd("deactivated")
        super.onDeactivatedOnViewPager()
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction) =
        fragmentDelegate.onClickBottomToolbarButton(buttonFunction)

    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction) =
        pagerFragmentViewModel.onLongClickBottomToolbarButton(buttonFunction, this)

    override fun onRefresh() {
        logger.dd("start")
        doReload()
    }

    override fun doReload() {
        logger.dd("")
        // Guards against overlapping refreshes: a second swipe while isRefreshing is true only
        // logs and returns.
        if (!viewModel.isRefreshing.value) {
            logger.dd("start")
            viewModel.refresh()
        } else {
            logger.dd("cancel")
        }
    }

    /**
     * Calls from the base class have no effect; doReload reads the refresh state from
     * viewModel.isRefreshing instead.
     */
    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        // nop
    }
}
