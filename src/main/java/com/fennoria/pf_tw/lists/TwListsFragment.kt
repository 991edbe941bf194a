/*
 * Shows a Compose list of user lists inside a pager tab and turns view-model effects into UI
 * actions: pinning or unpinning a list as a home tab, opening a list, showing the owner's profile
 * or timeline, or showing a context menu. Lifecycle calls are forwarded to a
 * LazyColumnFragmentDelegate, and flow collection starts only from the delegate's onViewCreated
 * callback. Effects and FAB clicks are collected while the view is resumed. Pager data changes
 * re-read the pinned ids, and list-update notices trigger a reload. Creating a list, from the
 * option menu or the FAB, opens an edit dialog whose callback clears the list cache and reloads.
 */
package com.fennoria.pf_tw.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.common.R as CommonR
import com.fennoria.core.DeckFactory
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addItemByAction
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.domain.AccountId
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
import com.fennoria.pf_tw.lists.presenter.ShowUserListClickMenuPresenter
import com.fennoria.pf_tw.timeline.TwitterFragmentViewModel
import com.fennoria.pf_tw.tw_list_edit_dialog.TwListEditDialogFragment
import com.fennoria.public_resource.R
import com.fennoria.core.C
import com.fennoria.shared_core.util.SharedUtil
import kotlinx.coroutines.launch
import twitter4j.UserList
import androidx.compose.material3.MaterialTheme
import androidx.fragment.compose.content
import quickaction.QuickAction

class TwListsFragment : PagerFragmentImpl(), ListsFragmentInterface {
    /**
     * Built lazily on first use and bound to this fragment; most lifecycle overrides below forward
     * to it, so it must exist before onCreate finishes.
     */
    private val fragmentDelegate by lazy { LazyColumnFragmentDelegate(this) }
    val viewModel: TwListsFragmentViewModel by viewModels()

    /**
     * Scoped to this fragment by viewModels(), so each lists page holds its own instance, separate
     * from the activity-level view model.
     */
    override val twitterFragmentViewModel: TwitterFragmentViewModel by viewModels()
    override val mRecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    /**
     * The create-list item is added only when this pane is the lists pane; every other pane type
     * returns without adding anything. The dialog is opened with a null list, and its result is
     * turned into a string before onListCreated. A null list stays null.
     */
    override fun addMainOptionMenuItems(qa: QuickAction, deckType: DeckType) {
        if (paneInfo.type != PaneType.TW_LISTS) {
            return
        }
        qa.addItemByAction(requireContext(), MenuActionType.CreateList) {
            TwListEditDialogFragment.show(this@TwListsFragment, tabAccountIdWIN, null) { list, listName ->
                onListCreated(list?.toString(), listName)
            }
        }
    }

    override fun addMainOtherMenuItems(ab: IconAlertDialogBuilder) {
        twitterFragmentViewModel.addMainOtherMenuItems(ab, this)
    }

    /**
     * Runs from the delegate's onViewCreated callback. Both collectors use
     * repeatOnLifecycle(RESUMED), so collection is cancelled when the view drops below RESUMED and
     * restarts on the next resume.
     */
    private fun collectFlows() {
        fragmentDelegate.commonCollectFlows(viewModel)

        // Effect 処理
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    viewModel.effect.collect { effect ->
                        executeEffect(effect)
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    mainActivityViewModel.fabClickedEvent.collect {
                        // Each pager page collects the same FAB event, so only the page currently
                        // shown reacts and the others just log and skip it.
                        if (!isCurrentFragment) {
                            logger.dd { "not current fragment" }
                            return@collect
                        }

                        logger.dd { "▼FAB clicked" }
                        // For panes restricted under cookie auth, a short toast replaces the
                        // create dialog and nothing else happens.
                        if (twitterFragmentViewModel.isRestrictedPaneTypeIfCookieAuth()) {
                            Toast.makeText(requireContext(), "このエディションではできないよ", Toast.LENGTH_SHORT).show()
                            return@collect
                        }
                        TwListEditDialogFragment.show(this@TwListsFragment, tabAccountIdWIN, null) { list, listName ->
                            onListCreated(list?.toString(), listName)
                        }
                    }
                }
            }
        }

        // The pinned ids are re-read whenever the pager reports a data-set change, so the pin
        // state shown follows the current tabs.
        mainActivityViewModel.notifyPagerDataSetChanged.observe(viewLifecycleOwner, "TwLists") {
            // ピン留めされたユーザーリスト更新
            viewModel.updatePinnedLists()
        }

        mainActivityViewModel.listUpdated.observe(viewLifecycleOwner, "TW_LISTS") {
            // リスト更新通知データを受け取る
            logger.dd { "リスト更新通知" }
            // doReload drops this notice if a refresh is already running.
            doReload()
        }
    }

    private fun doTogglePinned(list: UserList, isPinned: Boolean, onDone: () -> Unit) {
        // Unpinning asks first and calls onDone only after OK, so Cancel leaves the pinned ids as
        // they are. Pinning adds the tab at once. If fennoRiaActivity is null, onDone is never
        // called.
        if (isPinned) {
            // ＜＜＜ピン留め解除＞＞＞
            // ダイアログ表示
            requireContext().createIconAlertDialogBuilderFromIconProvider().apply {
                setAppTitleWithIcon()
                setMessage(getString(R.string.remove_tab_confirm, list.name))
                setPositiveButton(CommonR.string.common_ok) {
                    // Ｏｋ
                    removeTab(list)
                    onDone()
                }
                setNeutralButton(CommonR.string.common_cancel)
                show()
            }
        } else {
            // ＜＜＜ピン留め＞＞＞
            val activity = fennoRiaActivity ?: return
            val addHomeTabUseCase = activity.mainUseCaseProvider.getAddHomeTabUseCase(activity)
            // リストタブを追加
            addHomeTabUseCase.addUserListToHome(list.id, list.name, AccountId.DEFAULT)
            onDone()
        }
    }

    /** リストタブをクリア */
    private fun removeTab(list: UserList) {
        // With no activity this returns quietly. doTogglePinned still calls onDone afterwards, so
        // the pinned ids are re-read even though nothing changed.
        val activity = fennoRiaActivity ?: return

        // 現在のデッキ構成から目的のリスト情報のインデックスを取得
        val accountProvider = activity.viewModel.accountProvider
        val accountIdWIN = accountProvider.mainAccountIdWIN
        val serviceType = accountProvider.mainAccountServiceType
        // The deck is loaded for the main account from the account provider, not for this tab's
        // account, and the same id is used to save it.
        val deck = DeckFactory(logger).loadOrDefaultDeck(accountIdWIN, serviceType)
        // Only the first TW_LIST pane with a matching list id is removed. Example: for [HOME,
        // TW_LISTS, TW_LIST(42), TW_LIST(42)] with list 42, index 2 is removed and index 3 stays.
        val removeTargetIndex = deck.value.indexOfFirst {
            it.type == PaneType.TW_LIST && it.param.listIdAsLong == list.id
        }
        // If no tab matches, nothing is saved and the activity is not restarted.
        if (removeTargetIndex < 0) {
            return
        }
        logger.dd { "remove target[$removeTargetIndex]" }

        // 現在のデッキ構成から目的のリスト情報を削除
        deck.value.removeAt(removeTargetIndex)

        // 目的のリストを削除したのを保存
        deck.save(accountIdWIN)

        // 変更を通知
        val tabIndexToBeSelected = deck.value.indexOfFirst {
            // This index is taken from the deck after the removal. Example: [HOME, TW_LIST(42),
            // TW_LISTS] becomes [HOME, TW_LISTS], giving 1. If no lists pane exists, -1 turns into
            // null below.
            it.type == PaneType.TW_LISTS
        }
        SharedUtil.doRestartFennoRiaActivity(activity, if (tabIndexToBeSelected == -1) null else tabIndexToBeSelected)
    }

    /**
     * Each effect is dispatched on its type. The list actions use tabAccountId for the launched
     * screen, while pinning works on the main account's deck.
     */
    internal fun executeEffect(effect: TwListsFragmentViewModel.Effect) {
        this.logger.dd { "effect: $effect" }
        when (effect) {
            is TwListsFragmentViewModel.Effect.ToggleListPinned -> {
                // Pin state is read from the UI state when the effect is handled, not when it was
                // emitted. Example: with pinnedListIds {7, 9}, list 9 goes to the unpin dialog and
                // list 8 is pinned at once.
                val isPinned = viewModel.uiState.value.pinnedListIds.contains(effect.list.id)
                doTogglePinned(effect.list, isPinned) {
                    // ピン留めされたユーザーリスト更新
                    viewModel.updatePinnedLists()
                }
            }
            is TwListsFragmentViewModel.Effect.ShowList -> {
                val userList = effect.list
                val fennoRiaInterface = fennoRiaActivity!!
                val currentTabAccountId = tabAccountId
                // A new presenter is built for each effect. It opens the list by id, name and the
                // owner's screen name.
                LaunchTwMainActivityPresenter(fennoRiaInterface, currentTabAccountId)
                    .showUserList(userList.id, userList.name, userList.user.screenName)
            }
            is TwListsFragmentViewModel.Effect.ShowContextMenu -> {
                ShowUserListClickMenuPresenter(this).onUserListClickLogic(effect.list)
            }
            is TwListsFragmentViewModel.Effect.ShowUserProfile -> {
                val userList = effect.list
                val user = userList.user
                val fennoRiaInterface = fennoRiaActivity!!
                val currentTabAccountId = tabAccountId
                // This differs from ShowUserTimeline only in the true flag passed to
                // showUserTimeline.
                LaunchTwMainActivityPresenter(fennoRiaInterface, currentTabAccountId).showUserTimeline(user, true)
            }
            is TwListsFragmentViewModel.Effect.ShowUserTimeline -> {
                val userList = effect.list
                val user = userList.user
                val fennoRiaInterface = fennoRiaActivity!!
                val currentTabAccountId = tabAccountId
                LaunchTwMainActivityPresenter(fennoRiaInterface, currentTabAccountId).showUserTimeline(user, false)
            }
        }
    }

    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    override fun doReload() {
        logger.dd { "" }
        // Requests that arrive while a refresh runs are dropped, not queued, so a refresh never
        // starts twice at once.
        if (!viewModel.isRefreshing.value) {
            logger.dd { "start" }
            viewModel.refresh()
        } else {
            logger.dd { "cancel" }
        }
    }

    override fun doResetAdapter() {
    }

    override fun notifyListDataChanged() {
    }

    /**
     * Each time this page is shown, the screen is redrawn and the app bar toolbar is shown.
     * setFabType runs after the delegate's FAB call, so AddIcon is the last FAB state set here.
     * FAB clicks then open the create dialog.
     */
    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        viewModel.redraw()
        fennoRiaActivity?.showAppBarLayoutToolbar(true)
        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
        // FABをリスト作成用に変更
        mainActivityViewModel.setFabType(MainActivityViewModelImpl.FabType.AddIcon)
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return fragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd { "start" }
        // The view model is wired to the pager and activity view models before it is handed to the
        // delegate and before the Twitter view model's setup.
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        fragmentDelegate.onCreate(savedInstanceState, viewModel)
        twitterFragmentViewModel.onCreate(pagerFragmentViewModel)
    }

    /**
     * The theme is read from Theme.currentTheme when the content composes, and
     * TwListsFragmentScreen draws from viewModel state.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        content {

            // テーマの指定
            MaterialTheme(colorScheme = Theme.currentTheme.myComposeTheme) {
                TwListsFragmentScreen(viewModel = viewModel)
            }
        }

    override fun onDeactivatedOnViewPager() {
        logger.dd { "deactivated" }
        super.onDeactivatedOnViewPager()
    }

    override fun onDestroy() {
        // The delegate is torn down before super.onDestroy, the reverse of onStart, where the
        // delegate runs first.
        fragmentDelegate.onDestroy()
        super.onDestroy()
    }

    /** Twitterのリスト作成完了後処理 */
    override fun onListCreated(listId: String?, listName: String?) {
        // リスト作成を通知
        logger.dd { "リスト作成完了後のリロード開始: listId[$listId] listName[$listName]" }

        // リスト情報を取得し直す設定
        twitterFragmentViewModel.twitterListInfo.clearListCache()

        // リロード
        doReload()
    }

    /**
     * A null id ends early with no reload. Otherwise the edit is passed to the Twitter view model
     * together with the activity view model, and this method does not reload the list itself.
     */
    fun onListEdited(listId: String?, listName: String?) {
        // リスト修正を通知
        listId ?: return
        logger.dd { "リスト変更後のリロード開始: listId[$listId] listName[$listName]" }
        twitterFragmentViewModel.reflectEditedList(mainActivityViewModel, listId, listName)
    }

    override fun onRefresh() {
        logger.dd { "start" }
        // Pull-to-refresh goes through the same guard as other reloads, so it is ignored while a
        // refresh is already running.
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
        // collectFlows is passed as a callback, so the delegate decides when collection starts
        // within view creation.
        fragmentDelegate.onViewCreated { collectFlows() }
        // Logs the time elapsed since C.sStartedAt once this page's view is set up.
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }

    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
    }
}
