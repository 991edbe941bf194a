/*
 * Shows a channel list as a Compose screen inside a pager tab and turns the view model's one-shot
 * events into token refresh, channel navigation, a context menu and pin toggling. Most lifecycle
 * callbacks are forwarded to a LazyColumnFragmentDelegate, which calls back into collectFlows when
 * the view is created. The view model is set up in onCreate before the view exists. After the view
 * is created, the initial load starts after a short delay, and only for a logged-in account.
 * Reloads from the toolbar or a swipe go through doReload, which does nothing while a refresh is
 * already running.
 */
package com.fennoria.pf_mky_channels_fragment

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
import com.fennoria.pf_mky_channels_fragment.presenter.ShowMkyChannelsClickMenuPresenter
import com.fennoria.pf_mky_channels_fragment.presenter.ToggleChannelPinnedPresenter
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.lazy_column.LazyColumnFragmentDelegate
import com.fennoria.pf_timeline_fragment_impl.presenter.RecyclerViewPresenter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MkyChannelsFragment : PagerFragmentImpl(), BottomToolbarListener {
    /**
     * Created lazily on first use, so onStart, onCreate and the other forwarding methods all share
     * this one delegate.
     */
    private val fragmentDelegate: LazyColumnFragmentDelegate by lazy {
        LazyColumnFragmentDelegate(this)
    }
    val viewModel: MkyChannelsFragmentViewModel by viewModels()
    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy {
        RecyclerViewPresenter(logger)
    }

    override fun onStart() {
        // The delegate starts before super.onStart, while onStop calls super first and then the
        // delegate, so the delegate's active span wraps the base class's.
        fragmentDelegate.onStart()
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        fragmentDelegate.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd("start")
        // The pager and main activity view models are passed to this view model before the
        // delegate restores any saved state.
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        fragmentDelegate.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fragmentDelegate.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // The composition is disposed when the view's lifecycle is destroyed, not the
            // fragment's, so a recreated view builds a new screen.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                MaterialTheme {
                    MkyChannelsFragmentScreen(viewModel = viewModel)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // collectFlows is passed as a callback and does not run here, so the delegate decides when
        // collection starts.
        fragmentDelegate.onViewCreated { collectFlows() }

        // 起動時の処理
        // ・一覧データ登録
        if (accountProvider.isAlreadyLogin()) {
            // The visible tab waits 10 ms and any other tab waits 300 ms; for example, a tab off
            // screen starts its loader 300 ms after its view is created.
            val delayMs = if (isCurrentFragment()) 10L else 300L
            launch(coroutineContext) {
                delay(delayMs)
                viewModel.startInitialLoader()
            }
        }
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun onDestroy() {
        fragmentDelegate.onDestroy()
        super.onDestroy()
    }

    private fun collectFlows() {
        fragmentDelegate.commonCollectFlows(viewModel)
        viewLifecycleOwner.lifecycleScope.launch {
            // This is keyed to the fragment's RESUMED state, so all four collectors below are
            // cancelled when the fragment pauses and are started again on resume.
            this@MkyChannelsFragment.repeatOnLifecycle(Lifecycle.State.RESUMED) {

                // リフレッシュトークン要求イベント
                launch {
                    viewModel.startRefreshTokenFlow.collect {
                        // The token refresh uses this tab's account; if no
                        // account is found the event is dropped.
                        val account = accountRepository.getAccountByAccountId(tabAccountIdWIN)
                        if (account != null) {
                            mainUseCaseProvider.refreshAccessToken(requireContext(), account)
                        }
                    }
                }

                // チャンネル詳細表示イベント
                launch {
                    viewModel.showChannelDetailEvent.collect { event ->
                        logger.dd("showChannelDetailEvent")
                        // This throws if fennoRiaActivity is null when a detail event arrives.
                        LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showChannel(event)
                    }
                }

                // チャンネルメニュー表示イベント
                launch {
                    viewModel.showChannelContextMenuEvent.collect { event ->
                        logger.dd("showChannelContextMenuEvent")
                        // A new presenter is built for each event and given this fragment.
                        ShowMkyChannelsClickMenuPresenter(this@MkyChannelsFragment).showClickMenu(event)
                    }
                }

                launch {
                    viewModel.toggleChannelPinnedEvent.collect { event ->
                        logger.dd("toggleChannelPinnedEvent")
                        ToggleChannelPinnedPresenter(this@MkyChannelsFragment).toggleChannelPinned(event)
                    }
                }
            }
        }
    }

    override fun doReload() {
        logger.dd("")
        // While a refresh is running, the request is only logged as "cancel"; nothing is cancelled
        // and no new refresh starts.
        if (viewModel.isRefreshing().value) {
            logger.dd("cancel")
        } else {
            logger.dd("start")
            viewModel.refresh()
        }
    }

    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    override fun doResetAdapter() {
        // Resetting the adapter runs the delegate's resume logic with the flag set to true.
        fragmentDelegate.doResumeLogic(true)
    }

    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return fragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }

    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        // Long clicks go to the pager view model, unlike short clicks, which the delegate handles.
        return pagerFragmentViewModel.onLongClickBottomToolbarButton(buttonFunction, this)
    }

    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        // The list is redrawn each time this tab becomes active, before the delegate hides the
        // FAB.
        viewModel.redraw()
        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd("deactivated")
        super.onDeactivatedOnViewPager()
    }

    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }

    // 下スワイプ時の一覧更新処理
    override fun onRefresh() {
        logger.dd("start")
        // A pull-down refresh uses the same path as a reload, so it is ignored while a refresh is
        // running.
        doReload()
    }
}
