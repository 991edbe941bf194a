/*
 * A pager page that lists misskey4j `List` entities on a Compose screen and hands most lifecycle
 * work to a `LazyColumnFragmentDelegate`. The view model emits effects that are collected only
 * while the view is resumed and are turned into one of three actions: open the list, show its
 * context menu, or toggle its pinned state. Pinning adds the list as a home tab through a use
 * case. Unpinning asks for confirmation, removes the matching pane from the saved deck and
 * restarts the activity. The FAB and the create-list menu item both open the edit dialog, whose
 * callback clears the list cache and reloads.
 */
package com.fennoria.pf_fediverse.mky_lists

import com.fennoria.core.C
import androidx.compose.material3.MaterialTheme

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.fennoria.core.DeckFactory
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addItemByAction
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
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
import com.fennoria.pf_fediverse.mky_list_edit_dialog.MkyListEditDialogFragment
import com.fennoria.pf_fediverse.mky_lists.presenter.ShowMkyUserListClickMenuPresenter
import com.fennoria.pf_fediverse.mky_timeline.MisskeyFragmentViewModel
import com.fennoria.public_resource.R
import com.fennoria.shared_core.AppStartupInfo
import com.fennoria.shared_core.util.SharedUtil

import androidx.fragment.compose.content

import kotlinx.coroutines.launch

import misskey4j.entity.List

import quickaction.QuickAction

class MkyListsFragment : PagerFragmentImpl(), ListsFragmentInterface {

    /**
     * Built lazily on first use. Every lifecycle override below forwards to this same delegate
     * instance.
     */
    private val fragmentDelegate: LazyColumnFragmentDelegate by lazy {
        LazyColumnFragmentDelegate(this)
    }

    /**
     * Built lazily from the base class's `logger` on first access.
     */
    override val mRecyclerViewPresenter by lazy {
        RecyclerViewPresenter(logger)
    }

    val viewModel by viewModels<MkyListsFragmentViewModel>()
    override val misskeyFragmentViewModel by viewModels<MisskeyFragmentViewModel>()

    // Lifecycle
    override fun onStart() {
        // The delegate starts before the base class and stops after it, so the delegate's active
        // period sits inside the base class's.
        fragmentDelegate.onStart()
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        fragmentDelegate.onStop()
    }

    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }

    //region ViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd { "start" }
        // The view model gets the pager and activity view models before it is passed to the
        // delegate, so it already holds them when the delegate starts using it.
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        fragmentDelegate.onCreate(savedInstanceState, viewModel)
        misskeyFragmentViewModel.onCreate(pagerFragmentViewModel)
    }

    override fun onDestroy() {
        fragmentDelegate.onDestroy()
        super.onDestroy()
    }

    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    // Lifecycle
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Flows are collected only inside the callback the delegate runs after it has set up the
        // view.
        fragmentDelegate.onViewCreated {
            collectFlows()
        }
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fragmentDelegate.onSaveInstanceState(outState)
    }
    //endregion

    private fun collectFlows() {
        fragmentDelegate.commonCollectFlows(viewModel)
        // `repeatOnLifecycle(RESUMED)` cancels collection when the view drops below resumed and
        // starts a new collector on each resume.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    viewModel.effect.collect {
                        executeEffect(it)
                    }
                }
            }
        }
        // FAB
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    mainActivityViewModel.fabClickedEvent.collect {
                        // The FAB click event comes from the activity view model, so every page
                        // can see it. Only the page that is currently shown opens the dialog.
                        if (!isCurrentFragment) {
                            logger.dd { "not current fragment" }
                            return@collect
                        }
                        logger.dd { "▼FAB clicked" }
                        // リスト作成ダイアログ
                        MkyListEditDialogFragment.show(this@MkyListsFragment, null, tabAccountIdWIN) { listId: String?, listName: String? ->
                            onListCreated(listId, listName)
                        }
                    }
                }
            }
        }
        // Pinning adds or removes tabs, so pinned state is re-read whenever the pager's data set
        // changes.
        mainActivityViewModel.notifyPagerDataSetChanged.observe(
            viewLifecycleOwner,
            "MkyLists"
        ) {
            viewModel.updatePinnedLists()
        }
        // A list-update notice only reloads if no refresh is already running (see `doReload`).
        mainActivityViewModel.listUpdated.observe(viewLifecycleOwner, "MKY_LISTS") {
            logger.dd { "リスト更新通知" }
            doReload()
        }
    }

    private fun executeEffect(effect: MkyListsFragmentViewModel.Effect) {
        logger.dd { "effect: $effect" }
        when (effect) {
            is MkyListsFragmentViewModel.Effect.ShowList -> {
                // The `!!` throws if the fragment is not attached to a `fennoRiaActivity`.
                LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    .showUserList(effect.list)
            }
            is MkyListsFragmentViewModel.Effect.ShowContextMenu -> {
                ShowMkyUserListClickMenuPresenter(this).onUserListClickLogic(effect.list)
            }
            is MkyListsFragmentViewModel.Effect.ToggleListPinned -> {
                // The effect holds only the list, so pinned state is looked up in the current UI
                // state. For example, list id "a" with `pinnedListIds` ["a", "b"] gives `pinned =
                // true`, which leads to the removal confirmation.
                val pinnedListIds =
                    viewModel.uiState.value.pinnedListIds
                val pinned = pinnedListIds.contains(effect.list.id)
                doTogglePinned(effect.list, pinned) {
                    viewModel.updatePinnedLists()
                }
            }
        }
    }

    private fun doTogglePinned(list: List, pinned: Boolean, onComplete: () -> Unit) {
        // When pinned, `onComplete` runs only after OK is pressed, and cancel changes nothing.
        // When not pinned, the list is added and `onComplete` runs at once, unless there is no
        // activity, in which case the method returns before either step.
        if (pinned) {
            // 頭にピンをつける状態なら、つけるのはやめる
            val builder = createIconAlertDialogBuilderFromIconProvider(requireContext())
            builder.setAppTitleWithIcon()
            val message = getString(R.string.remove_tab_confirm, list.name)
            builder.setMessage(message)
            builder.setPositiveButton(com.fennoria.common.R.string.common_ok) {
                removeTab(list)
                onComplete()
            }
            builder.setNeutralButton(com.fennoria.common.R.string.common_cancel)
            builder.show()
        } else {
            val activity = fennoRiaActivity ?: return
            val mainUseCaseProvider = activity.mainUseCaseProvider
            val addHomeTabUseCase = mainUseCaseProvider.getAddHomeTabUseCase(activity)
            // The target account is always `AccountIdWIN.DEFAULT`; only the current tab account
            // comes from the activity view model.
            addHomeTabUseCase.addMkyListToHome(
                listId = list.id,
                listName = list.name,
                targetAccountIdWIN = AccountIdWIN.DEFAULT,
                currentTabAccountIdWIN = mainActivityViewModel.currentTabAccountIdWIN
            )
            onComplete()
        }
    }

    private fun removeTab(list: List) {
        val activity = fennoRiaActivity ?: return

        // デッキ再作成＆再起動
        val accountProvider = activity.viewModel.accountProvider
        val mainAccountIdWIN = accountProvider.mainAccountIdWIN
        val mainAccountServiceType = accountProvider.mainAccountServiceType
        // The deck belongs to the main account and is loaded by its id and service type.
        val deck = DeckFactory(logger).loadOrDefaultDeck(mainAccountIdWIN, mainAccountServiceType)
        // A pane matches only if all three hold: its type is `MKY_LIST`, its list id equals this
        // list's id, and its resolved account equals the current tab account. Only the first match
        // is removed, so a duplicate pane would stay.
        val targetIndex = deck.value.indexOfFirst { paneInfo ->
            paneInfo.type == PaneType.MKY_LIST &&
                paneInfo.param.listIdAsString == list.id &&
                paneInfo.getActualAccountIdWIN(mainAccountIdWIN) == activity.viewModel.currentTabAccountIdWIN
        }
        // If nothing matches, the deck is not saved and the activity is not restarted.
        if (targetIndex < 0) return
        logger.dd { "remove target[$targetIndex]" }
        deck.value.removeAt(targetIndex)
        deck.save(mainAccountIdWIN)
        // After the removal, the restart page is the first `MKY_LISTS` pane. For example, a deck
        // left as [HOME, MKY_LISTS] gives index 1, and a deck with no such pane gives -1, which is
        // passed as null.
        val gotoPageIndex = deck.value.indexOfFirst { paneInfo ->
            paneInfo.type == PaneType.MKY_LISTS
        }
        SharedUtil.doRestartFennoRiaActivity(activity, if (gotoPageIndex == -1) null else gotoPageIndex)
    }

    // region override from pagerFragment
    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        // Setting the FAB to `AddIcon` matches the FAB handler above, which opens the create
        // dialog while this page is current.
        viewModel.redraw()
        fennoRiaActivity?.showAppBarLayoutToolbar(true)
        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
        mainActivityViewModel.setFabType(MainActivityViewModelImpl.FabType.AddIcon)
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd { "deactivated" }
        super.onDeactivatedOnViewPager()
    }

    /**
     * The refresh indicator is not driven by this call; the refreshing state is read from
     * `viewModel.isRefreshing` in `doReload`.
     */
    override fun setSwipeRefreshLayoutRefreshing(isRefreshing: Boolean) {
        // NOP
    }

    // メインメニュー追加
    override fun addMainOptionMenuItems(qa: QuickAction, deckType: DeckType) {
        // The create item is added only on a `MKY_LISTS` pane, even though this fragment also
        // implements the other menu hooks.
        if (paneInfo.type == PaneType.MKY_LISTS) {
            qa.addItemByAction(requireContext(), MenuActionType.CreateList) {
                // リスト作成ダイアログ
                MkyListEditDialogFragment.show(this, null, tabAccountIdWIN) { listId: String?, listName: String? ->
                    onListCreated(listId, listName)
                }
            }
        }
    }

    override fun addMainOtherMenuItems(ab: IconAlertDialogBuilder) {
        misskeyFragmentViewModel.addMainOtherMenuItems(ab, this)
    }
    /**
     * リスト作成完了コールバック(リロードを開始)
     */
    override fun onListCreated(listId: String?, listName: String?) {
        logger.dd { "リスト作成完了後のリロード開始: listId[$listId] listName[$listName]" }
        // The cache is cleared even when `doReload` then skips because a refresh is already in
        // progress.
        misskeyFragmentViewModel.misskeyListInfo.clearListCache()
        doReload()
    }

    /**
     * リスト編集完了コールバック
     */
    fun onListEdited(listId: String?, listName: String?) {
        // A null id from the dialog is ignored, so nothing is reflected in the view model.
        if (listId == null) return
        logger.dd { "リスト変更後のリロード開始: listId[$listId] listName[$listName]" }
        misskeyFragmentViewModel.reflectEditedList(mainActivityViewModel, listId, listName)
    }


    override fun doReload() {
        logger.dd { "" }
        // A reload asked for while `isRefreshing` is true is dropped, not queued, so callers such
        // as `onRefresh` and the list-update notice have no effect during a running refresh.
        if (!viewModel.isRefreshing.value) {
            logger.dd { "start" }
            viewModel.refresh()
        } else {
            logger.dd { "cancel" }
        }
    }

    override fun onRefresh() {
        logger.dd { "start" }
        doReload()
    }

    override fun notifyListDataChanged() {
        // do nothing
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return fragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }

    override fun doResetAdapter() {
        // do nothing
    }
    // endregion

    // region Compose
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The Compose tree is themed from `Theme.currentTheme` each time the view is created, and
        // the screen reads all its state from `viewModel`.
        return content {
            MaterialTheme(Theme.currentTheme.myComposeTheme) {
                MkyListsFragmentScreen(
                    viewModel = viewModel,
                )
            }
        }
    }
    // endregion
}
