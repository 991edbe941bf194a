/*
 * Shows the account's Bluesky lists in a Compose screen inside a pager, and turns view-model
 * events and FAB clicks into UI actions. BsListsFragmentViewModel holds the screen state and emits
 * Effect values, which collectFlows sends to presenters for pinning, opening and context menus. A
 * FAB click opens BsListEditDialogFragment, and its callback ends in onListCreated, which reloads
 * the lists. Lifecycle callbacks are forwarded to LazyColumnFragmentDelegate, and onCreate must
 * hand the view models over before onViewCreated starts collecting.
 */
package com.fennoria.pf_bsky.lists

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
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addItemByAction
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.pf_bsky.list_edit_dialog.BsListEditDialogFragment
import com.fennoria.pf_bsky.lists.presenter.ShowBsUserListClickMenuPresenter
import com.fennoria.pf_bsky.lists.presenter.ToggleListPinnedPresenter
import com.fennoria.pf_bsky.timeline.BlueskyFragmentViewModel
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.lazy_column.LazyColumnFragmentDelegate
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.core.C
import kotlinx.coroutines.launch
import quickaction.QuickAction

class BsListsFragment : PagerFragmentImpl() {
    override val blueskyFragmentViewModel: BlueskyFragmentViewModel by viewModels()
    /**
     * Created on first use, and given viewModel in onCreate before any other delegate call that
     * needs it.
     */
    private val fragmentDelegate by lazy { LazyColumnFragmentDelegate(this) }
    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    val viewModel: BsListsFragmentViewModel by viewModels()

    /**
     * Runs through the delegate's onViewCreated callback. Both coroutines are tied to
     * viewLifecycleOwner, and repeatOnLifecycle(RESUMED) cancels collection when the view pauses
     * and restarts it on resume.
     */
    private fun collectFlows() {
        fragmentDelegate.commonCollectFlows(viewModel)
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // viewModel.effect observe
                launch {
                    viewModel.effect.collect {
                        logger.dd { "effect: $it" }
                        when (it) {
                            is BsListsFragmentViewModel.Effect.ToggleListPinned -> {
                                ToggleListPinnedPresenter(this@BsListsFragment).toggleListPinned(it.list)
                            }
                            is BsListsFragmentViewModel.Effect.ShowDetail -> {
                                // The !! throws if the fragment has no host activity when a
                                // ShowDetail effect arrives.
                                LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showUserList(it.list)
                            }
                            is BsListsFragmentViewModel.Effect.ShowContextMenu -> {
                                ShowBsUserListClickMenuPresenter(this@BsListsFragment).showMenu(it.list)
                            }
                        }
                    }
                }
            }
        }
        // mainActivityViewModel.fabClickedEvent
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    mainActivityViewModel.fabClickedEvent.collect {
                        // fabClickedEvent lives in the shared main-activity view model, so every
                        // collecting pager fragment receives each click; only the current one acts
                        // on it.
                        if (!isCurrentFragment) {
                            logger.dd { "not current fragment" }
                            return@collect
                        }
                        // 自分宛て(isCurrentFragment=true)の場合、ダイアログを実際に表示する
                        logger.dd { "▼FAB clicked" }
                        // The callback is invoked with the created list's id and name, which leads
                        // to a reload.
                        BsListEditDialogFragment.show(this@BsListsFragment, null, tabAccountIdWIN)
                        { listId, listName ->
                            onListCreated(listId, listName)
                        }
                    }
                }
            }
        }
        // When the pager's tabs change, the pinned-list state is read again so pin markers match
        // the current tabs.
        mainActivityViewModel.notifyPagerDataSetChanged.observe(viewLifecycleOwner, "BsLists") {
            viewModel.updatePinnedLists()
        }
    }

    override fun addMainOptionMenuItems(qa: QuickAction, deckType: DeckType) {
        // The create-list menu item is added only for BS_LISTS panes; other pane types get no
        // extra items here.
        if (paneInfo.type == PaneType.BS_LISTS) {
            qa.addItemByAction(requireContext(), MenuActionType.CreateList) {
                BsListEditDialogFragment.show(this, null, tabAccountIdWIN) { listId, listName ->
                    onListCreated(listId, listName)
                }
            }
        }
    }

    override fun addMainOtherMenuItems(ab: IconAlertDialogBuilder) {
        blueskyFragmentViewModel.addMainOtherMenuItems(ab, this)
    }

    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    override fun doReload() {
        logger.dd { "" }
        // Refresh is started only if none is running; a second request while refreshing is
        // skipped, not queued.
        if (viewModel.isRefreshing.value.not()) {
            logger.dd { "start" }
            viewModel.refresh()
        } else {
            logger.dd { "cancel" }
        }
    }

    override fun doResetAdapter() {
        // nop
    }

    /**
     * Order matters here: the delegate first hides the FAB, then the add icon is set only when
     * isMyLists() is true, so other users' lists never show a create button.
     */
    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        // 再描画
        viewModel.redraw()
        fennoRiaActivity?.showAppBarLayoutToolbar(true)
        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
        // FABアイコンを設定・表示
        if (viewModel.isMyLists()) {
            mainActivityViewModel.setFabType(MainActivityViewModelImpl.FabType.AddIcon)
        }
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return fragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd { "start" }
        // The view model receives the pager and main-activity view models before the delegate is
        // set up with it, because the delegate's setup uses viewModel.
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        fragmentDelegate.onCreate(savedInstanceState, viewModel)
        blueskyFragmentViewModel.onCreate(pagerFragmentViewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return content {
            // The colour scheme is read from Theme.currentTheme when the view is created, so a
            // theme change takes effect only after the view is rebuilt.
            MaterialTheme(colorScheme = Theme.currentTheme.myComposeTheme) {
                BsListsFragmentScreen(viewModel = viewModel)
            }
        }
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd { "deactivated" }
        super.onDeactivatedOnViewPager()
    }

    override fun onDestroy() {
        fragmentDelegate.onDestroy()
        super.onDestroy()
    }

    /**
     * Swipe-to-refresh uses the same guarded path as doReload, so a pull during a refresh does
     * nothing.
     */
    override fun onRefresh() {
        logger.dd { "start" }
        doReload()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fragmentDelegate.onSaveInstanceState(outState)
    }

    override fun onStart() {
        // The delegate's start hook runs before the superclass's, and in onStop its stop hook runs
        // after the superclass's.
        fragmentDelegate.onStart()
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        fragmentDelegate.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Flow collection begins only when the delegate calls this lambda.
        fragmentDelegate.onViewCreated { collectFlows() }
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    override fun setSwipeRefreshLayoutRefreshing(refresh: Boolean) {
        // nop
    }


    /**
     * The id and name are only logged. The full reload is what makes the new list appear, and it
     * is skipped if a refresh is already running.
     */
    fun onListCreated(listId: String?, listName: String?) {
        logger.dd { "リスト作成完了後のリロード開始: listId[$listId] listName[$listName]" }
        doReload()
    }

}
