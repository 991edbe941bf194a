/*
 * Shows the user's Mastodon lists as a Compose screen inside a pager tab. It turns effects from
 * MstListsFragmentViewModel into actions: pinning or unpinning a list as a home tab, opening a
 * list's timeline, or showing its context menu. Lifecycle callbacks are passed on to
 * LazyColumnFragmentDelegate, and flow collection starts only from the delegate's onViewCreated
 * callback. Pull-to-refresh, the list-updated notification and list creation all reload through
 * doReload. The FAB and the create-list menu item both open MstListEditDialogFragment with no
 * list, which creates a new list.
 */
package com.fennoria.pf_fediverse.mst_lists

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
import com.fennoria.common.R as CustomR
import com.fennoria.core.DeckFactory
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addItemByAction
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_api.ListsFragmentInterface
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.lazy_column.LazyColumnFragmentDelegate
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.pf_fediverse.mst_list_edit_dialog.MstListEditDialogFragment
import com.fennoria.pf_fediverse.mst_lists.presenter.ShowMstUserListClickMenuPresenter
import com.fennoria.pf_fediverse.mst_timeline.MastodonFragmentViewModel
import com.fennoria.public_resource.R
import com.fennoria.core.C
import com.fennoria.shared_core.util.SharedUtil
import kotlinx.coroutines.launch
import mastodon4j.api.entity.MstList
import quickaction.QuickAction

class MstListsFragment :
    PagerFragmentImpl(),
    ListsFragmentInterface {

    override val mastodonFragmentViewModel: MastodonFragmentViewModel by viewModels()

    /**
     * Built lazily on first use and bound to this fragment, so every lifecycle forward below
     * reaches the same delegate instance.
     */
    private val fragmentDelegate: LazyColumnFragmentDelegate by lazy {
        LazyColumnFragmentDelegate(this)
    }

    val viewModel: MstListsFragmentViewModel by viewModels()

    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy {
        RecyclerViewPresenter(logger)
    }

    /**
     * Called only through the delegate's onViewCreated callback. Every collector is tied to
     * viewLifecycleOwner, so it stops when the view is destroyed and is set up again for a new
     * view.
     */
    private fun collectFlows() {
        fragmentDelegate.commonCollectFlows(viewModel)

        viewLifecycleOwner.lifecycleScope.launch {
            // Effects are collected only while the fragment is RESUMED. Collection restarts on
            // each resume, so effects emitted while paused are handled only as far as the effect
            // flow keeps them.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    viewModel.effect.collect { effect: MstListsFragmentViewModel.Effect ->
                        executeEffect(effect)
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    // The FAB event comes from the shared activity view model and reaches every
                    // pager tab, so only the tab currently shown may react.
                    mainActivityViewModel.fabClickedEvent.collect {
                        if (!isCurrentFragment) {
                            logger.dd { "not current fragment" }
                            return@collect
                        } else {
                            logger.dd { "▼FAB clicked" }
                            // Passing null as the list opens the dialog in create mode. Its
                            // callback reaches onListCreated only when both the id and the name
                            // are non-null.
                            MstListEditDialogFragment.show(this@MstListsFragment, null, tabAccountIdWIN) { listId, listName ->
                                if (listId != null && listName != null) {
                                    onListCreated(listId, listName)
                                }
                            }
                        }
                    }
                }
            }
        }

        // A pager data-set change can add or remove list tabs, so the pinned list IDs are read
        // again to keep each row's pin state correct.
        mainActivityViewModel.notifyPagerDataSetChanged.observe(viewLifecycleOwner, "MstLists") {
            viewModel.updatePinnedLists()
        }

        mainActivityViewModel.listUpdated.observe(viewLifecycleOwner, "MST_LISTS") {
            logger.dd { "リスト更新通知" }
            doReload()
        }
    }

    /**
     * If isPinned is true, removal waits for a confirmation dialog, and onDone runs only on OK,
     * never on cancel. Otherwise the list is added to the home deck at once and onDone runs right
     * away.
     */
    private fun doTogglePinned(list: MstList, isPinned: Boolean, onDone: () -> Unit) {
        if (isPinned) {
            // 確認
            val builder = requireContext().createIconAlertDialogBuilderFromIconProvider()
            builder.setAppTitleWithIcon()
            val msg = getString(R.string.remove_tab_confirm, list.title)
            builder.setMessage(msg)
            builder.setPositiveButton(CustomR.string.common_ok) {
                removeTab(list)
                onDone()
            }
            builder.setNeutralButton(CustomR.string.common_cancel)
            builder.show()
        } else {
            // With no activity attached the method returns early and onDone is never called, so
            // the pinned state is not refreshed.
            val mainActivity = fennoRiaActivity ?: return
            mainActivity.mainUseCaseProvider
                .getAddHomeTabUseCase(mainActivity).addMstListToHome(list.id, list.title, AccountIdWIN.DEFAULT, mainActivityViewModel.currentTabAccountIdWIN)
            onDone()
        }
    }

    /**
     * Loads the deck of the main account and removes the first MST_LIST pane whose list id and
     * resolved account both match the list and the current tab account. It saves the deck and
     * restarts the activity on the lists tab. For example, deck [HOME, MST_LISTS, MST_LIST(5)]
     * without list 5 becomes [HOME, MST_LISTS], so the restart index is 1. If nothing matches,
     * nothing changes.
     */
    private fun removeTab(list: MstList) {
        val mainActivity = fennoRiaActivity ?: return
        val mainAccountIdWIN = mainActivity.viewModel.accountProvider.mainAccountIdWIN
        val serviceType = mainActivity.viewModel.accountProvider.mainAccountServiceType
        val deck = DeckFactory(logger).loadOrDefaultDeck(mainAccountIdWIN, serviceType)
        val index = deck.value.indexOfFirst { paneInfo ->
            paneInfo.type == PaneType.MST_LIST &&
                paneInfo.param.listIdAsLong == list.id && paneInfo.getActualAccountIdWIN(mainAccountIdWIN) == mainActivity.viewModel.currentTabAccountIdWIN
        }
        if (index >= 0) {
            logger.dd { "remove target[$index]" }
            deck.value.removeAt(index)
            deck.save(mainAccountIdWIN)
            val listsTabIndex = deck.value.indexOfFirst { it.type == PaneType.MST_LISTS }
            // If the deck has no MST_LISTS pane, indexOfFirst returns -1, and null is passed
            // instead of -1.
            SharedUtil.doRestartFennoRiaActivity(mainActivity, if (listsTabIndex == -1) null else listsTabIndex)
        }
    }

    fun executeEffect(effect: MstListsFragmentViewModel.Effect) {
        logger.dd { "effect: $effect" }
        when (effect) {
            is MstListsFragmentViewModel.Effect.ToggleListPinned -> {
                // Pin state is read from the UI state when the effect arrives, not when it was
                // emitted.
                val isPinned = viewModel.uiState.value.pinnedListIds.contains(effect.list.id)
                doTogglePinned(effect.list, isPinned) {
                    viewModel.updatePinnedLists()
                }
            }
            is MstListsFragmentViewModel.Effect.ShowList -> {
                // Throws if the fragment is no longer attached to its activity when the effect is
                // handled.
                val mainActivity = fennoRiaActivity!!
                LaunchMstMainActivityPresenter(mainActivity, tabAccountIdWIN).showUserList(effect.list)
            }
            is MstListsFragmentViewModel.Effect.ShowContextMenu -> {
                ShowMstUserListClickMenuPresenter(this).onUserListClickLogic(effect.list)
            }
        }
    }

    override fun addMainOptionMenuItems(qa: QuickAction, deckType: DeckType) {
        // The create-list item is offered only when this pane is the lists pane itself.
        if (paneInfo.type == PaneType.MST_LISTS) {
            qa.addItemByAction(requireContext(), MenuActionType.CreateList) {
                // Unlike the FAB path, this callback passes the id and name on even when they are
                // null. onListCreated clears the cache and reloads either way.
                MstListEditDialogFragment.show(this, null, tabAccountIdWIN) { listId, listName ->
                    onListCreated(listId, listName)
                }
            }
        }
    }

    override fun addMainOtherMenuItems(ab: IconAlertDialogBuilder) {
        mastodonFragmentViewModel.addMainOtherMenuItems(ab, this)
    }

    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    override fun doReload() {
        logger.dd { "" }
        // A reload is skipped while a refresh is already running, so two refreshes never overlap.
        // A skipped request is dropped, not queued.
        if (!viewModel.isRefreshing.value) {
            logger.dd { "start" }
            viewModel.refresh()
        } else {
            logger.dd { "cancel" }
        }
    }

    override fun doResetAdapter() {
        // adapter will not be used
    }

    override fun notifyListDataChanged() {
    }

    /**
     * Redraws the list and shows the toolbar. It then sets the FAB to the add icon, so a FAB press
     * in this tab creates a new list.
     */
    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        viewModel.redraw()
        fennoRiaActivity?.showAppBarLayoutToolbar(true)
        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
        mainActivityViewModel.setFabType(MainActivityViewModelImpl.FabType.AddIcon)
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return fragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd { "start" }
        // The view model gets the pager and activity view models before the delegate's onCreate
        // runs with it.
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        fragmentDelegate.onCreate(savedInstanceState, viewModel)
        mastodonFragmentViewModel.onCreate(pagerFragmentViewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Returns a Compose-backed view themed from the current app theme, so no layout XML or
        // adapter is used.
        return content {
            MaterialTheme(colorScheme = Theme.currentTheme.myComposeTheme) {
                MstListsFragmentScreen(viewModel = viewModel)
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

    override fun onListCreated(listId: String?, listName: String?) {
        logger.dd { "リスト作成完了後のリロード開始: listId[$listId] listName[$listName]" }
        // The cached list info is cleared before reloading, so the new list appears instead of
        // stale cached data.
        mastodonFragmentViewModel.mastodonListInfo.clearListCache()
        doReload()
    }

    /**
     * A null id means nothing was edited, so nothing happens. An edit is applied through the
     * Mastodon view model without a full reload.
     */
    fun onListEdited(listId: String?, listName: String?) {
        if (listId == null) return
        logger.dd { "リスト変更後のリロード開始: listId[$listId] listName[$listName]" }
        mastodonFragmentViewModel.reflectEditedList(mainActivityViewModel, listId, listName)
    }

    override fun onRefresh() {
        logger.dd { "start" }
        doReload()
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

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentDelegate.onViewCreated {
            collectFlows()
        }
        // Logs the time elapsed since C.sStartedAt once the view setup has finished.
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }

    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        // swipe refresh layout not in use
    }
}
