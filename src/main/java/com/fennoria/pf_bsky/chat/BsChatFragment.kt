/*
 * Hosts a Bluesky chat screen as a pager page: a Compose screen draws the view model's state, and
 * one-shot effects from the view model become menus, profile or search screens, browser openings
 * and translations. Most lifecycle callbacks, saved state, dialogs, toolbar buttons and task
 * cancelling are forwarded to a LazyColumnFragmentDelegate, which shares the same view model.
 * Flows are collected only after the view is created, and effects only while the fragment is
 * resumed. Pull-to-refresh and reload requests both go through doReload, which skips a new refresh
 * while one is running.
 */
package com.fennoria.pf_bsky.chat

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
import com.fennoria.core.usecase.TranslateUseCase
import com.fennoria.core_bsky.BsFacetUtil
import com.fennoria.core_bsky.getScreenNameWIN
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.pf_bsky.chat.presenter.ShowBsMessageClickMenuPresenter
import com.fennoria.pf_bsky.timeline.BlueskyFragmentViewModel
import com.fennoria.pf_bsky.timeline.util.BsTimelineFragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.lazy_column.LazyColumnFragmentDelegate
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.core.C
import kotlinx.coroutines.launch

class BsChatFragment : PagerFragmentImpl() {

    /**
     * Built on first use with this fragment, so it exists from onCreate on and lives as long as
     * the fragment.
     */
    private val fragmentDelegate: LazyColumnFragmentDelegate by lazy {
        LazyColumnFragmentDelegate(this)
    }

    val viewModel: BsChatFragmentViewModel by viewModels()
    override val blueskyFragmentViewModel: BlueskyFragmentViewModel by viewModels()

    override val mRecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd { "start" }
        // The chat view model is wired to the pager and main activity view models before the
        // delegate receives it in the next call.
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        fragmentDelegate.onCreate(savedInstanceState, viewModel)
        blueskyFragmentViewModel.onCreate(pagerFragmentViewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return content {
            MaterialTheme(Theme.currentTheme.myComposeTheme) {
                BsChatFragmentScreen(
                    viewModel = viewModel,
                )
            }
        }
    }

    override fun onStart() {
        // The delegate starts before the base class and, in onStop, stops after it.
        fragmentDelegate.onStart()
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        fragmentDelegate.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // collectFlows is handed over as a callback, so collection starts only when the delegate
        // invokes it.
        fragmentDelegate.onViewCreated { collectFlows() }

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun onDestroy() {
        fragmentDelegate.onDestroy()
        super.onDestroy()
    }

    private fun collectFlows() {
        fragmentDelegate.commonCollectFlows(viewModel)
        viewLifecycleOwner.lifecycleScope.launch {
            // This waits on the fragment's lifecycle, not the view's, so effect collection is
            // cancelled whenever the fragment drops below RESUMED and restarts on resume. Being
            // launched in the view lifecycle scope, the whole loop ends when the view is
            // destroyed.
            this@BsChatFragment.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch { viewModel.effect.collect { executeEffect(it) } }
            }
        }
    }

    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        // Each time the page becomes the active pager page, the list is redrawn and the top
        // toolbar is shown.
        viewModel.redraw()
        fennoRiaActivity?.showAppBarLayoutToolbar(true)
        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd { "deactivated" }
        super.onDeactivatedOnViewPager()
    }

    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fragmentDelegate.onSaveInstanceState(outState)
    }

    override fun doReload() {
        logger.dd { "" }
        // The check is against exactly true, so a null value counts as not refreshing. For
        // example, null starts a refresh, while true only logs "cancel".
        if (viewModel.isRefreshing.value != true) {
            logger.dd { "start" }
            viewModel.refresh()
        } else {
            logger.dd { "cancel" }
        }
    }

    /**
     * Called only from collectFlows while resumed. ShowDetail is accepted but has no action.
     */
    fun executeEffect(effect: BsChatFragmentViewModel.Effect) {
        logger.dd {  "effect: $effect" }
        when (effect) {
            is BsChatFragmentViewModel.Effect.ShowDetail -> {
            }
            is BsChatFragmentViewModel.Effect.ShowContextMenu -> {
                val presenter = ShowBsMessageClickMenuPresenter(f = this)
                presenter.showMenu(message = effect.message)
            }
            is BsChatFragmentViewModel.Effect.ShowUser -> {
                // The non-null assertion throws if the fragment has no activity attached when the
                // effect arrives.
                val presenter = LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                presenter.showUserTimeline(effect.user.did, effect.user.getScreenNameWIN(), true)
            }
            is BsChatFragmentViewModel.Effect.OpenExternalBrowser -> {
                // The URL is opened inside a coroutine tied to the view lifecycle, so it is
                // cancelled if the view is destroyed.
                viewLifecycleOwner.lifecycleScope.launch {
                    BsTimelineFragmentUtil.openUrl(fragment = this@BsChatFragment, url = effect.url)
                }
            }
            is BsChatFragmentViewModel.Effect.ShowSearchActivity -> {
                LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showSearch(effect.query, null)
            }
            is BsChatFragmentViewModel.Effect.ShowUserTimeline -> {
                BsTimelineFragmentUtil.showUser(effect.user, effect.showProfile, f = this)
            }
            is BsChatFragmentViewModel.Effect.Translate -> {
                val message = effect.message
                // The text sent for translation is the message text with its facets expanded, not
                // the raw text field.
                val textToBeTranslated = BsFacetUtil.expandFacets(message.text, message.facets)
                TranslateUseCase(this, googleTranslateLauncher)
                    .translateWithConfirm(textToBeTranslated)
            }
        }
    }

    /**
     * Swipe-to-refresh shares the same running-refresh guard as doReload.
     */
    override fun onRefresh() {
        logger.dd { "start" }
        doReload()
    }

    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        // DO NOTHING
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return fragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }

    override fun doResetAdapter() {
    }
    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    override fun addMainOtherMenuItems(ab: IconAlertDialogBuilder) {
        // The extra main menu entries come from the Bluesky view model, with this fragment passed
        // as their context.
        blueskyFragmentViewModel.addMainOtherMenuItems(ab, this)
    }
}
