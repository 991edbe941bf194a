/*
 * Shows a Compose-rendered channel list as a pager page, passing the fragment lifecycle on to a
 * LazyColumnFragmentDelegate and a MkyChannelsFragmentViewModel. onCreate gives the view model the
 * pager and main-activity view models, then starts the delegate. onViewCreated lets the delegate
 * decide when collectFlows runs. While the view is resumed, view model events (token refresh,
 * channel detail, context menu, pin toggle) and the activity's FAB clicks are collected and turned
 * into presenter calls. A reload goes through the view model's refresh and is skipped while a
 * refresh is already running.
 */
package com.fennoria.pf_fediverse.mky_channels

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
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.Theme
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.lazy_column.LazyColumnFragmentDelegate
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.pf_fediverse.mky_channels.presenter.ShowMkyChannelsClickMenuPresenter
import com.fennoria.pf_fediverse.mky_channels.presenter.ShowMkySearchChannelsMenuPresenter
import com.fennoria.pf_fediverse.mky_channels.presenter.ToggleChannelPinnedPresenter
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.shared_core.AppStartupInfo
import kotlinx.coroutines.launch

class MkyChannelsFragment : PagerFragmentImpl() {
    /**
     * Created lazily because it takes the fragment itself. Most lifecycle overrides below forward
     * to it.
     */
    private val fragmentDelegate by lazy { LazyColumnFragmentDelegate(this) }
    val viewModel: MkyChannelsFragmentViewModel by viewModels()

    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd { "start" }

        // MainActivity ViewModel
        val pagerFragmentViewModel = pagerFragmentViewModel
        // The view model gets both references first, so it already holds them when the delegate's
        // onCreate receives it.
        val mainActivityViewModel = mainActivityViewModel

        // viewmodelにオブジェクト渡し
        viewModel.onCreate(
            pagerFragmentViewModel,
            mainActivityViewModel,
        )

        // delegate
        fragmentDelegate.onCreate(
            savedInstanceState,
            viewModel,
        )
    }

    /**
     * The view is a Compose host. The screen is themed from Theme.currentTheme as it stands when
     * the content is composed.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        content {
            MaterialTheme(Theme.currentTheme.myComposeTheme) {
                MkyChannelsFragmentScreen(viewModel = viewModel)
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // collectFlows is passed as a callback, so the delegate decides when collection starts.
        fragmentDelegate.onViewCreated { collectFlows() }
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    private fun collectFlows() {
        fragmentDelegate.commonCollectFlows(viewModel)
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels these collectors when the view leaves RESUMED and starts
            // them again on resume. Emissions that arrive while paused are not handled here. Each
            // launch runs its own collector in parallel with the others.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    viewModel.startRefreshTokenFlow.collect {
                        // If no account matches this tab's account id, the token refresh is skipped
                        // without notice.
                        val account = accountRepository.getAccountByAccountId(tabAccountIdWIN)
                        if (account != null) {
                            mainUseCaseProvider.refreshAccessToken(requireContext(), account)
                        }
                    }
                }
                launch {
                    viewModel.showChannelDetailEvent.collect { channel ->
                        logger.dd { "showChannelDetailEvent" }
                        // The presenter is built per event and bound to this tab's account id, so
                        // the channel opens in that account's context.
                        LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showChannel(channel)
                    }
                }
                launch {
                    viewModel.showChannelContextMenuEvent.collect { channel ->
                        logger.dd { "showChannelContextMenuEvent" }
                        ShowMkyChannelsClickMenuPresenter(this@MkyChannelsFragment).showClickMenu(channel)
                    }
                }
                launch {
                    viewModel.toggleChannelPinnedEvent.collect { channel ->
                        logger.dd { "toggleChannelPinnedEvent" }
                        ToggleChannelPinnedPresenter(this@MkyChannelsFragment).toggleChannelPinned(channel)
                    }
                }
            }
        }
        // fabClickedEvent comes from the activity-level view model. The isCurrentFragment check
        // limits the search menu to the times this page is the current one.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    mainActivityViewModel.fabClickedEvent.collect {
                        if (isCurrentFragment) {
                            logger.dd { "▼FAB clicked" }
                            ShowMkySearchChannelsMenuPresenter(this@MkyChannelsFragment).showMenu()
                        } else {
                            logger.dd { "not current fragment" }
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        // The delegate runs before super in onStart and onDestroy, but after super in onStop and
        // onSaveInstanceState.
        fragmentDelegate.onStart()
        super.onStart()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fragmentDelegate.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        fragmentDelegate.onStop()
    }

    override fun onDestroy() {
        fragmentDelegate.onDestroy()
        super.onDestroy()
    }

    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }

    override fun onRefresh() {
        logger.dd { "start" }
        doReload()
    }

    override fun doReload() {
        logger.dd { "" }
        // Example: a swipe while isRefreshing.value is true only logs "cancel", and the running
        // refresh continues untouched.
        if (!viewModel.isRefreshing.value) {
            logger.dd { "start" }
            viewModel.refresh()
        } else {
            logger.dd { "cancel" }
        }
    }

    /**
     * Empty, so nothing is reset for this page.
     */
    override fun doResetAdapter() {
    }

    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    override fun setSwipeRefreshLayoutRefreshing(isRefreshing: Boolean) {
        // dummy
    }

    /**
     * On becoming the active page, the view model redraws, the delegate handles FAB hiding, and
     * then the FAB is set to a search icon. That icon matches the FAB handler in collectFlows,
     * which opens the channel search menu.
     */
    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        viewModel.redraw()
        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
        mainActivityViewModel.setFabType(MainActivityViewModelImpl.FabType.SearchIcon)
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd { "deactivated" }
        super.onDeactivatedOnViewPager()
    }

    /**
     * The return value is whatever the delegate reports for the button.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return fragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }
}
