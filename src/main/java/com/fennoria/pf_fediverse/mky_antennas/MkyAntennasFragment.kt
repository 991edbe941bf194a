/*
 * Shows a pager page listing antennas, drawn with Compose from MkyAntennasFragmentViewModel, and
 * forwards most lifecycle and toolbar callbacks to a LazyColumnFragmentDelegate. Once the view
 * exists, collectFlows subscribes to the view model's detail, context-menu and pin-toggle events
 * and to the activity's FAB clicks, and turns each one into a presenter call. Swipe and pager
 * reloads go through doReload, which calls the view model's refresh only when no refresh is
 * running. Activating the page on the pager redraws the list and sets the activity's FAB type.
 */
package com.fennoria.pf_fediverse.mky_antennas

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
import com.fennoria.pf_fediverse.mky_antennas.presenter.ShowMkyAntennasClickMenuPresenter
import com.fennoria.pf_fediverse.mky_antennas.presenter.ShowMkyCreateAntennaMenuPresenter
import com.fennoria.pf_fediverse.mky_antennas.presenter.ToggleAntennaPinnedPresenter
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.lazy_column.LazyColumnFragmentDelegate
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.shared_core.AppStartupInfo
import kotlinx.coroutines.launch

class MkyAntennasFragment : PagerFragmentImpl() {

    override val mRecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    /**
     * Built lazily from this fragment and shared by every lifecycle override below, so the same
     * delegate instance sees onCreate, onViewCreated, onStart, onStop and onDestroy.
     */
    private val fragmentDelegate by lazy { LazyColumnFragmentDelegate(this@MkyAntennasFragment) }

    /**
     * viewModels() scopes the view model to this fragment, so the Compose screen and the event
     * collectors read the same instance.
     */
    val viewModel: MkyAntennasFragmentViewModel by viewModels()

    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        // not used
    }

    private fun collectFlows() {
        fragmentDelegate.commonCollectFlows(viewModel)
        // repeatOnLifecycle runs these collectors only while the view is RESUMED. It cancels them
        // when the view drops below that state and restarts them when it returns.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    viewModel.showAntennaDetailEvent.collect {
                        logger.dd("showAntennaDetailEvent")
                        // Each event builds a fresh presenter from the activity and
                        // tabAccountIdWIN. The !! throws if fennoRiaActivity is null when an event
                        // arrives.
                        LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showAntenna(it)
                    }
                }
                launch {
                    viewModel.showAntennaContextMenuEvent.collect {
                        logger.dd("showAntennaContextMenuEvent")
                        ShowMkyAntennasClickMenuPresenter(this@MkyAntennasFragment).showClickMenu(it)
                    }
                }
                launch {
                    viewModel.toggleAntennaPinnedEvent.collect {
                        logger.dd("toggleAntennaPinnedEvent")
                        ToggleAntennaPinnedPresenter(this@MkyAntennasFragment).toggleAntennaPinned(it)
                    }
                }
            }
        }
        // The FAB event comes from the activity-level view model, which other pages can also
        // observe. The isCurrentFragment check keeps this page from opening its menu while another
        // page is showing.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    mainActivityViewModel.fabClickedEvent.collect {
                        if (!isCurrentFragment) {
                            logger.dd("not current fragment")
                            return@collect
                        }
                        logger.dd("▼FAB clicked")
                        ShowMkyCreateAntennaMenuPresenter(this@MkyAntennasFragment).showMenu()
                    }
                }
            }
        }
    }

    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    override fun doReload() {
        logger.dd("")
        // A refresh starts only when the value is exactly false. Any other value just logs the
        // request, so a second refresh never starts on top of a running one.
        val isRefreshing = viewModel.isRefreshing.value
        if (isRefreshing == false) {
            logger.dd("start")
            viewModel.refresh()
        } else {
            logger.dd("cancel")
        }
    }

    override fun doResetAdapter() {
        // nop: the list is drawn by Compose
    }

    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        // Redraws on every activation, so the list is refreshed in Compose whenever the page comes
        // back into view.
        viewModel.redraw()
        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
        // The FAB shows an add icon because on this page it opens the create-antenna menu.
        mainActivityViewModel.setFabType(MainActivityViewModelImpl.FabType.AddIcon)
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean =
        fragmentDelegate.onClickBottomToolbarButton(buttonFunction)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd("start")
        // The view model gets the pager and activity view models before the delegate's onCreate
        // receives it.
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        fragmentDelegate.onCreate(savedInstanceState, viewModel)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // content returns a ComposeView. The theme is read from Theme.currentTheme each time the
        // view is created.
        return content {
            MaterialTheme(Theme.currentTheme.myComposeTheme) {
                MkyAntennasFragmentScreen(viewModel = viewModel)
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

    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        // Long clicks go to the pager view model instead of the delegate, unlike short clicks.
        return pagerFragmentViewModel.onLongClickBottomToolbarButton(buttonFunction, this)
    }

    override fun onRefresh() {
        logger.dd("start")
        // A swipe refresh uses the same isRefreshing guard as a pager reload.
        doReload()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fragmentDelegate.onSaveInstanceState(outState)
    }

    override fun onStart() {
        // The delegate's onStart runs before the base class; onStop below runs it after the base
        // class.
        fragmentDelegate.onStart()
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        fragmentDelegate.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // collectFlows is handed to the delegate rather than called here, so the delegate decides
        // when the collectors start during its view setup.
        fragmentDelegate.onViewCreated {
            collectFlows()
        }
        // Without a logged-in account the initial loader is never started; the current page
        // starts loading sooner than the others.
        viewModel.startInitialLoaderLauncher(isCurrentFragment)
        // Logs the time elapsed since C.sStartedAt as a startup milestone.
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }
}
