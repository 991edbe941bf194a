package com.fennoria.pf_fediverse.mky_lists

import androidx.lifecycle.viewModelScope
import com.fennoria.domain.PaneType
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_fediverse.mky_lists.repository.MkyFileListsRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import misskey4j.entity.List

/**
 * The Misskey lists tab: the account's lists (from the lists cache file or the API), which of them
 * are pinned as tabs, and the taps on them as one-time effects for the fragment.
 */
class MkyListsFragmentViewModel : LazyColumnViewModel() {

    private val _uiState = MutableStateFlow(UiState())
    val uiState = _uiState.asStateFlow()

    sealed class Effect {
        data class ShowList(val list: List) : Effect()
        data class ShowContextMenu(val list: List) : Effect()
        data class ToggleListPinned(val list: List) : Effect()
    }

    // For one-time events
    private val _effect = MutableSharedFlow<Effect>()
    val effect = _effect.asSharedFlow()

    data class UiState(
        val loading: Boolean = true,
        val items: kotlin.collections.List<List> = emptyList(),
        val pinnedListIds: Set<String> = emptySet(),
    )

    /**
     * Counts the lists in uiState; listItems stays empty on this tab.
     */
    override val itemCount: Int
        get() = uiState.value.items.size

    fun setPreviewData(uiStateValue: UiState) {
        _uiState.value = uiStateValue
    }

    fun onClick(list: List) {
        dispatch(Effect.ShowList(list))
    }

    fun onLongClick(list: List) {
        dispatch(Effect.ShowContextMenu(list))
    }

    fun toggleListPinned(list: List) {
        dispatch(Effect.ToggleListPinned(list))
    }

    override fun refresh() {
        logger.dd { "start" }
        viewModelScope.launch {
            loadItems(forceReload = true)
        }
    }

    override fun startInitialLoader() {
        viewModelScope.launch {
            loadItems(forceReload = false)
        }
    }

    private suspend fun loadItems(forceReload: Boolean) {
        withRefreshing {
            _uiState.update { it.copy(loading = true, items = emptyList()) }
            _uiState.update { it.copy(loading = false, items = loadItemsIn(forceReload)) }
            updatePinnedLists()
            true
        }
    }

    /**
     * forceReload asks the API (and rewrites the cache file); otherwise the cache file is read
     * while it is fresh.
     */
    private suspend fun loadItemsIn(forceReload: Boolean): kotlin.collections.List<List> {
        val repository = MkyFileListsRepository(
            pagerFragmentViewModel.tabAccountIdWIN,
            pagerFragmentViewModel.paneInfo.param.screenNameWIN,
            logger
        )
        return repository.loadAsync(forceReload).also {
            // ロード日時を記録
            pagerFragmentViewModel.setLastLoadedTime(repository.store.lastModified)
        }
    }

    private fun dispatch(effect: Effect) {
        viewModelScope.launch {
            logger.dd { "dispatch: $effect" }
            _effect.emit(effect)
        }
    }

    fun updatePinnedLists() {
        viewModelScope.launch {
            // ペインからリストのIDを取得
            val listIds = mainActivityViewModel.deckValue
                .mapNotNull { if (it.type == PaneType.MKY_LIST) it.param.listIdAsString else null }
            logger.dd { "タブ一覧からリストのIDを収集: $listIds" }
            _uiState.update { it.copy(pinnedListIds = listIds.toSet()) }
        }
    }
}
