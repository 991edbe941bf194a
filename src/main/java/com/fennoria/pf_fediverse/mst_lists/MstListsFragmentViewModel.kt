/*
 * Loads the Mastodon lists of the pane's account through MstFileListsRepository, shows them newest
 * id first, and marks which lists are already open as list panes in the deck. State lives in
 * uiState, which loadItems rewrites in two steps and updatePinnedLists patches separately. User
 * actions reach the screen as one-shot Effect values: ScreenListenerImpl calls dispatch, which
 * emits into the effect flow for the fragment to collect. Loading starts through
 * startInitialLoader or refresh, and both launch loadItems in viewModelScope.
 */
package com.fennoria.pf_fediverse.mst_lists

import androidx.lifecycle.viewModelScope
import com.fennoria.auth_api.AccountProvider
import com.fennoria.domain.PaneType
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_fediverse.mst_lists.repository.MstFileListsRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mastodon4j.api.entity.MstList
import org.koin.core.component.inject

class MstListsFragmentViewModel : LazyColumnViewModel() {
    private val accountProvider: AccountProvider by inject()

    private val _uiState = MutableStateFlow(
        UiState(
        )
    )
    val uiState = _uiState.asStateFlow()

    val listener = ScreenListenerImpl(this)

    //
    // Event
    //
    sealed class Effect {
        data class ShowList(
            val list: MstList
        ) : Effect()

        data class ShowContextMenu(
            val list: MstList
        ) : Effect()

        data class ToggleListPinned(
            val list: MstList
        ) : Effect()
    }

    // For one-time events
    private val _effect = MutableSharedFlow<Effect>()
    /**
     * The shared flow has no replay, so an effect emitted while nothing is collecting is not
     * delivered later.
     */
    val effect = _effect.asSharedFlow()

    //
    // ScreenListener
    //
    interface ScreenListener

    class ScreenListenerImpl(private val viewModel: MstListsFragmentViewModel) : ScreenListener {
        fun onClick(list: MstList) {
            viewModel.dispatch(Effect.ShowList(list))
        }

        fun onLongClick(list: MstList) {
            viewModel.dispatch(Effect.ShowContextMenu(list))
        }

        fun toggleListPinned(list: MstList) {
            viewModel.dispatch(Effect.ToggleListPinned(list))
        }
    }

    data class UiState(
        val loading: Boolean = true,
        val items: List<MstList> = emptyList(),
        val pinnedListIds: Set<Long> = emptySet(),
    )

    /**
     * Follows the current item list, so it reads 0 from the moment a load clears the items until
     * the new list arrives.
     */
    override val itemCount: Int
        get() = uiState.value.items.size

    override fun refresh() {
        logger.dd { "start" }
        viewModelScope.launch {
            loadItems(forceReload = true)
        }
    }

    fun setPreviewData(uiStateValue: UiState) {
        _uiState.value = uiStateValue
    }

    override fun startInitialLoader() {
        // Without a logged-in account nothing is loaded, and the state keeps its default loading
        // flag and empty list.
        if (accountProvider.isAlreadyLogin) {
            viewModelScope.launch {
                loadItems(forceReload = false)
            }
        } else {
            logger.ii("未認証なのでロードしない")
        }
    }

    private suspend fun loadItems(forceReload: Boolean) {
        withRefreshing {
            // Clearing the items first puts the screen into its loading state while the repository
            // call is still running.
            _uiState.update {
                it.copy(
                    loading = true,
                    items = emptyList(),
                )
            }

            _uiState.update {
                it.copy(
                    loading = false,
                    items = loadItemsIn(forceReload),
                )
            }
            // Pinned ids come from the deck rather than the repository, so they are recomputed
            // after every load in their own coroutine.
            updatePinnedLists()
            true
        }
    }

    private suspend fun loadItemsIn(forceReload: Boolean): List<MstList> {
        val crawler = MstFileListsRepository(
            pagerFragmentViewModel.tabAccountIdWIN,
            pagerFragmentViewModel.paneInfo.param.screenNameWIN,
            logger
        )

        // Negating both ids sorts in descending order: ids 3 and 7 become -3 and -7, and since -7
        // is smaller, list 7 comes first.
        return crawler.loadAsync(forceReload).sortedWith {
                o1, o2 -> (-o1.id).compareTo(-o2.id)
        }.also { _ ->
            // ロード日時を記録
            val lastModified = crawler.store.lastModified ?: 0L
            pagerFragmentViewModel.setLastLoadedTime(lastModified)
        }
    }

    fun dispatch(effect: Effect) {
        viewModelScope.launch {
            logger.dd { "dispatch: $effect" }
            _effect.emit(effect)
        }
    }

    fun updatePinnedLists() {
        viewModelScope.launch {
            // ペインからリストのIDを取得
            val paneInfoList = mainActivityViewModel.deckValue
            // Only MST_LIST panes contribute, and any null id is dropped by mapNotNull.
            val listIds = paneInfoList
                .mapNotNull {
                    if (it.type == PaneType.MST_LIST) it.param.listIdAsLong else null
                }
            logger.dd { "タブ一覧からリストのIDを収集: $listIds" }
            _uiState.update {
                it.copy(
                    pinnedListIds = listIds.toSet()
                )
            }
        }
    }
}
