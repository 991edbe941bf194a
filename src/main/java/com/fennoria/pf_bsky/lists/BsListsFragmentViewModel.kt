package com.fennoria.pf_bsky.lists

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.repository.BsFileListsRepository
import com.fennoria.domain.PaneType
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView

/**
 * The Bluesky lists tab: the lists of the pane's user (the tab's own account when the pane names
 * no user), from the lists cache file or the API; which of them are pinned as list tabs; and the
 * taps on them as one-time effects for the fragment.
 */
class BsListsFragmentViewModel : LazyColumnViewModel() {

    sealed class Effect {
        data class ShowDetail(val list: GraphDefsListView) : Effect()
        data class ShowContextMenu(val list: GraphDefsListView) : Effect()
        data class ToggleListPinned(val list: GraphDefsListView) : Effect()
    }

    // For one-time events
    private val _effect = MutableSharedFlow<Effect>()
    val effect = _effect.asSharedFlow()

    /**
     * null until the first load ends (the screen then shows nothing, not even the "no lists" row).
     */
    private val _items = MutableStateFlow<List<GraphDefsListView>?>(null)
    val items = _items.asStateFlow()

    private val _pinnedListUris = MutableStateFlow<List<String>>(emptyList())
    val pinnedListUris = _pinnedListUris.asStateFlow()

    /**
     * The screen's previews set their items here.
     */
    var previewItems: List<GraphDefsListView>?
        get() = _items.value
        set(value) {
            _items.value = value
        }

    override val itemCount: Int
        get() = _items.value?.size ?: 0

    private val actorDid: String
        get() = pagerFragmentViewModel.paneInfo.param.userId.ifEmpty { null }
            ?: pagerFragmentViewModel.tabAccountIdWIN.accountId.rawValue

    /**
     * The lists are the tab account's own when the pane names no other user.
     */
    fun isMyLists(): Boolean {
        return actorDid == pagerFragmentViewModel.tabAccountIdWIN.accountId.rawValue
    }

    fun showDetail(list: GraphDefsListView) {
        dispatch(Effect.ShowDetail(list))
    }

    fun showContextMenu(list: GraphDefsListView) {
        dispatch(Effect.ShowContextMenu(list))
    }

    fun toggleListPinned(list: GraphDefsListView) {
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
            val repository = BsFileListsRepository(pagerFragmentViewModel.tabAccountIdWIN, actorDid, logger)
            _items.value = repository.loadAsync(forceReload).lists
            // ロード日時を記録
            pagerFragmentViewModel.setLastLoadedTime(repository.store.lastModified)
            updatePinnedLists()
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
            // ペインからリストのURIを取得
            val listUris = mainActivityViewModel.deckValue
                .mapNotNull { if (it.type == PaneType.BS_LIST) it.param.listUri else null }
            logger.dd { "タブ一覧からリストのURIを収集: $listUris" }
            _pinnedListUris.value = listUris
        }
    }
}
