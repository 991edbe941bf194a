/*
 * Loads the clips for the tab's account through the repository, sorts them by creation time and
 * publishes them as a state flow, where null means not yet loaded. Clicks, context menu requests
 * and pin toggles are only relayed as events for a collector to act on. Pinned clip IDs come from
 * the deck's clip panes and are gathered after the initial load.
 */
package com.fennoria.pf_fediverse.mky_clips

import androidx.lifecycle.viewModelScope
import com.fennoria.core_fediverse.repository.MkyClipsRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import misskey4j.entity.Clip

class MkyClipsFragmentViewModel : LazyColumnViewModel() {
    /**
     * Null marks "loading"; itemCount reads it as 0.
     */
    private val _items = MutableStateFlow<List<Clip>?>(null)
    val items: StateFlow<List<Clip>?> = _items.asStateFlow()

    /**
     * Never updated here; clips are exposed through items instead.
     */
    override val listItems: StateFlow<List<ListData>> = MutableStateFlow(listOf())

    private suspend fun loadItems(forceReload: Boolean) {
        withRefreshing {
            // Cleared first so observers see the loading state before the new list arrives.
            _items.value = null
            _items.value = loadItemsIn(forceReload)
        }
    }

    private suspend fun loadItemsIn(forceReload: Boolean): List<Clip> {
        // Sorted ascending by createdAt, so the oldest clip comes first.
        return MkyClipsRepository(accountIdWIN = pagerFragmentViewModel.tabAccountIdWIN, logger = logger)
            .loadAsync(forceReload)
            .sortedBy { it.createdAt }
    }

    override val itemCount: Int
        get() = items.value?.size ?: 0

    override fun refresh() {
        logger.dd { "start" }
        viewModelScope.launch {
            // Passes true as forceReload, whereas the initial load passes false.
            loadItems(true)
        }
    }

    fun setPreviewItems(list: List<Clip>) {
        // Sets the list directly, without the repository or the refreshing wrapper.
        _items.value = list
    }

    /**
     * With no replay or buffer, a clip emitted while nothing collects is dropped.
     */
    private val _showDetailEvent = MutableSharedFlow<Clip>()
    val showDetailEvent: SharedFlow<Clip>
        get() = _showDetailEvent
    fun showDetail(clip: Clip) {
        viewModelScope.launch {
            _showDetailEvent.emit(clip)
        }
    }

    override fun startInitialLoader() {
        viewModelScope.launch {
            loadItems(false)
            // Runs only after loadItems returns, because both calls share one coroutine.
            updatePinnedClips()
        }
    }

    private val _showContextMenuEvent = MutableSharedFlow<Clip>()
    val showContextMenuEvent: SharedFlow<Clip>
        get() = _showContextMenuEvent
    fun showContextMenu(clip: Clip) {
        viewModelScope.launch {
            _showContextMenuEvent.emit(clip)
        }
    }

    // ピン留め関連
    private val _pinnedClipIds = MutableStateFlow<List<String>>(listOf())
    val pinnedClipIds: StateFlow<List<String>> = _pinnedClipIds.asStateFlow()
    private val _toggleClipPinnedEvent = MutableSharedFlow<Clip>()
    val toggleClipPinnedEvent: SharedFlow<Clip>
        get() = _toggleClipPinnedEvent
    fun toggleClipPinned(clip: Clip) {
        viewModelScope.launch {
            _toggleClipPinnedEvent.emit(clip)
        }
    }
    fun updatePinnedClips() {
        viewModelScope.launch {
            // A deck with clip panes holding "a" and a null clipId plus one other pane yields
            // ["a"].
            val clipIds = mainActivityViewModel.deckValue.mapNotNull {
                if (it.type == PaneType.MKY_CLIP) {
                    it.param.clipId
                } else null
            }
            logger.dd { "タブ一覧からクリップのIDを収集: $clipIds" }
            // A list equal to the current one does not notify collectors.
            _pinnedClipIds.emit(clipIds)
        }
    }
}
