/*
 * The fragment ties the pager's hooks to BsChatListFragmentViewModel and a shared
 * LazyColumnFragmentDelegate. Lifecycle callbacks are forwarded to the delegate. onCreate binds
 * the view model to the pager and main-activity view models, and onViewCreated lets the delegate
 * start the flow collection. Effects emitted by the view model become navigation, a context menu
 * or a re-login. Manual reloads and swipe-to-refresh both go through doReload.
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
import com.fennoria.core.C
import com.fennoria.core_bsky.getScreenNameWIN
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_bsky.timeline.BlueskyFragmentViewModel
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.lazy_column.LazyColumnFragmentDelegate
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.public_resource.R
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsConvoView

/**
 * Pager pane listing the account's Bluesky chats (BS_CHAT_LIST). It is drawn with Compose, and its
 * lifecycle work is handed to LazyColumnFragmentDelegate; a tapped chat opens in its own BS_CHAT
 * pane.
 */
class BsChatListFragment : PagerFragmentImpl() {
    /**
     * Supplies this pane's own Bluesky view model in place of the base one; onCreate and
     * addMainOtherMenuItems use it.
     */
    override val blueskyFragmentViewModel: BlueskyFragmentViewModel by viewModels()
    /**
     * Lazy, so the delegate is built on first use, from an already constructed fragment. Every
     * lifecycle override below goes through this one instance.
     */
    private val fragmentDelegate by lazy { LazyColumnFragmentDelegate(this) }
    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    /**
     * Scoped to this fragment. It is shared with BsChatListFragmentScreen, which reads its flows
     * and sends taps back to it.
     */
    val viewModel: BsChatListFragmentViewModel by viewModels()

    /**
     * Runs from the delegate's onViewCreated callback. Both collectors use viewLifecycleOwner, so
     * they end when the view is destroyed, and this must not run before a view exists.
     */
    private fun collectFlows() {
        // Flows common to LazyColumn panes are collected by the delegate.
        fragmentDelegate.commonCollectFlows(viewModel)
        viewLifecycleOwner.lifecycleScope.launch {
            // Effects are collected only while the view is RESUMED.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    viewModel.effect.collect {
                        logger.dd { "effect: $it" }
                        // Effects are handled on the main thread through the lifecycle scope,
                        // while the fragment is attached.
                        executeEffect(it)
                    }
                }
            }
        }
        // A chat marked read (in its own pane, often another activity) has reloaded the list's
        // cache file: the list takes it as long as the view exists, not only while it is shown.
        viewLifecycleOwner.lifecycleScope.launch {
            eventBus.blueskyChatUnreadCountUpdatedAt.collect { updatedAt ->
                viewModel.reloadConvoList(updatedAt)
            }
        }
    }

    private fun executeEffect(effect: BsChatListFragmentViewModel.Effect) {
        when (effect) {
            is BsChatListFragmentViewModel.Effect.ShowDetail -> {
                // Opens the chat under the tab's account. This requires fennoRiaActivity to be
                // non-null, because !! throws otherwise.
                LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showChat(effect.chat)
            }
            is BsChatListFragmentViewModel.Effect.ShowContextMenu -> {
                showChatMenu(effect.chat)
            }
            is BsChatListFragmentViewModel.Effect.ShowUser -> {
                // Opens the tapped member's timeline from his did and screen name.
                LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    .showUserTimeline(effect.user.did, effect.user.getScreenNameWIN(), true)
            }
            BsChatListFragmentViewModel.Effect.EffectReauth -> {
                // The Bluesky login screen signs the tab's account in again, as the account menu's
                // reauth item does.
                val tp = fennoRiaActivity ?: return
                // Without an activity or a tab account there is no one to sign in again, so the
                // effect is dropped.
                val account = pagerFragmentViewModel.tabAccount ?: return
                val i = tp.activityProvider.createLoginToBlueskyActivityIntent(requireContext())
                // The extra names the account by its raw screen name, so the login screen targets
                // that account.
                i.putExtra("RE_LOGIN_TARGET_ACCOUNT_NAME", account.screenName.rawValue)
                // Launched through the activity's timelineLauncher, so the activity receives the
                // login result.
                tp.timelineLauncher.launch(i)
            }
        }
    }

    /**
     * The long-tap menu of one chat: mute it, or unmute it when it is muted.
     */
    private fun showChatMenu(chat: ConvoDefsConvoView) {
        // Exactly one item is offered, chosen from the chat's current muted flag, and the view
        // model receives the opposite state.
        val builder = requireActivity().createIconAlertDialogBuilderFromIconProvider()
        if (chat.muted) {
            builder.addMenu(MenuIcon(TPIcons.muteChat), R.string.menu_unmute_chat) {
                viewModel.setMuteChat(chat, false)
            }
        } else {
            builder.addMenu(MenuIcon(TPIcons.muteChat), R.string.menu_mute_chat) {
                viewModel.setMuteChat(chat, true)
            }
        }
        builder.create().show()
    }

    override fun addMainOtherMenuItems(ab: IconAlertDialogBuilder) {
        // The extra menu items come from the Bluesky view model, which is given this fragment.
        blueskyFragmentViewModel.addMainOtherMenuItems(ab, this)
    }

    /**
     * Task cancellation is left to the delegate.
     */
    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    override fun doReload() {
        logger.dd { "" }
        // While a refresh is running, a second request is ignored rather than queued.
        if (viewModel.isRefreshing.value.not()) {
            logger.dd { "start" }
            // The view model sets isRefreshing itself; the screen's pull indicator follows it.
            viewModel.refresh()
        } else {
            logger.dd { "cancel" }
        }
    }

    /**
     * There is no adapter to reset: the list is drawn by Compose from viewModel.items.
     */
    override fun doResetAdapter() {
        // nop
    }

    /**
     * When the page becomes current, it bumps the redraw counter so the screen recomposes, shows
     * the toolbar, and lets the delegate hide the FAB.
     */
    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        // 再描画
        viewModel.redraw()
        fennoRiaActivity?.showAppBarLayoutToolbar(true)
        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return fragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd { "start" }
        // The order here: the view model is bound first, then handed to the delegate, then the
        // Bluesky view model is bound.
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        fragmentDelegate.onCreate(savedInstanceState, viewModel)
        blueskyFragmentViewModel.onCreate(pagerFragmentViewModel)
    }

    /**
     * The view is a Compose host with no XML layout, themed from the current theme's color scheme.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return content {
            MaterialTheme(colorScheme = Theme.currentTheme.myComposeTheme) {
                BsChatListFragmentScreen(viewModel = viewModel)
            }
        }
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd { "deactivated" }
        super.onDeactivatedOnViewPager()
    }

    override fun onDestroy() {
        // The delegate is cleaned up before the base class's onDestroy.
        fragmentDelegate.onDestroy()
        super.onDestroy()
    }

    /**
     * Swipe-to-refresh goes through doReload, so the same in-progress guard applies.
     */
    override fun onRefresh() {
        logger.dd { "start" }
        doReload()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The delegate adds its own state after the base class has written its state.
        fragmentDelegate.onSaveInstanceState(outState)
    }

    override fun onStart() {
        // The delegate brackets the base calls: it starts before super.onStart and stops after
        // super.onStop.
        fragmentDelegate.onStart()
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        fragmentDelegate.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // collectFlows is passed as a callback, so the delegate decides when collection starts.
        // The elapsed time is measured from C.sStartedAt and filled into {elapsed}.
        fragmentDelegate.onViewCreated { collectFlows() }
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun safeCloseCurrentDialog() {
        // Closing the dialog is delegated too.
        fragmentDelegate.safeCloseCurrentDialog()
    }

    /**
     * The refreshing indicator follows viewModel.isRefreshing in the screen, so the pager's setter
     * has nothing to do.
     */
    override fun setSwipeRefreshLayoutRefreshing(refresh: Boolean) {
        // nop
    }
}
