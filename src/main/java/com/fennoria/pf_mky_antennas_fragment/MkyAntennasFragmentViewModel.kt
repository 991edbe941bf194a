/*
 * Holds the antenna list for a lazy column: it loads antennas from a cache-file repository into a
 * state flow, and the item count is read from that flow. Row actions (detail, context menu, pin
 * toggle) are not handled here; each one is re-emitted on its own shared flow for the screen to
 * collect. The IDs of pinned antennas come from the deck's antenna panes and are kept in a
 * separate state flow. The initial load sets the list first and then gathers the pinned IDs.
 */
package com.fennoria.pf_mky_antennas_fragment

import androidx.lifecycle.viewModelScope
import com.fennoria.domain.PaneType
import com.fennoria.pf_timeline_fragment_impl.lazy_column.LazyColumnViewModel
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.MkyAntennasRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import misskey4j.entity.Antenna

class MkyAntennasFragmentViewModel : LazyColumnViewModel() {
    private val _items = MutableStateFlow<List<Antenna>>(emptyList())
    val items: StateFlow<List<Antenna>> = _items.asStateFlow()

    private val _showAntennaDetailEvent = MutableSharedFlow<Antenna>()
    val showAntennaDetailEvent: SharedFlow<Antenna> = _showAntennaDetailEvent

    private val _showAntennaContextMenuEvent = MutableSharedFlow<Antenna>()
    val showAntennaContextMenuEvent: SharedFlow<Antenna> = _showAntennaContextMenuEvent

    /**
     * This is public and mutable. Only updatePinnedAntennas writes to it.
     */
    val _pinnedAntennaIds = MutableStateFlow<List<String>>(emptyList())
    val pinnedAntennaIds = _pinnedAntennaIds.asStateFlow()

    private val _toggleAntennaPinnedEvent = MutableSharedFlow<Antenna>()
    val toggleAntennaPinnedEvent: SharedFlow<Antenna> = _toggleAntennaPinnedEvent

    override fun getItemCount(): Int {
        return items.value.size
    }

    fun startInitialLoader() {
        viewModelScope.launch {
            // loadItems suspends until the list is set, so the pinned-ID gathering starts after
            // the load.
            loadItems(false)
            updatePinnedAntennas()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            loadItems(true)
        }
    }

    private suspend fun loadItems(forceReload: Boolean) {
        withRefreshing {
            // The list is cleared first, so observers see it empty for the whole reload.
            _items.value = emptyList()
            _items.value = loadItemsIn(forceReload)
        }
    }

    private suspend fun loadItemsIn(forceReload: Boolean): List<Antenna> {
        // A new repository is built on every load for the pager's current account; forceReload is
        // passed through to it unchanged.
        val repository: AbstractCacheFileRepository<Antenna> =
            MkyAntennasRepository(pagerFragmentViewModel.tabAccountIdWIN, logger)
        return repository.loadAsync(forceReload)
    }

    fun setItems(list: List<Antenna>) {
        this._items.value = list
    }

    fun showAntennaDetail(antenna: Antenna) {
        viewModelScope.launch {
            // The shared flow has no replay, so an event emitted while nothing collects it is
            // lost.
            _showAntennaDetailEvent.emit(antenna)
        }
    }

    fun showAntennaContextMenu(antenna: Antenna) {
        viewModelScope.launch {
            _showAntennaContextMenuEvent.emit(antenna)
        }
    }

    fun toggleAntennaPinned(antenna: Antenna) {
        viewModelScope.launch {
            _toggleAntennaPinnedEvent.emit(antenna)
        }
    }

    fun updatePinnedAntennas() {
        viewModelScope.launch {
            // ピン止めされてるアンテナのリスト更新
            val pinnedList = mainActivityViewModel.deckValue.mapNotNull {
                // Only antenna panes count, and a null antennaId is dropped. For example, panes
                // [antenna "a", another type, antenna "b"] give ["a", "b"].
                if (it.type == PaneType.MKY_ANTENNA) it.param.antennaId else null
            }
            logger.dd("タブ一覧からアンテナのIDを収集: $pinnedList")
            _pinnedAntennaIds.emit(pinnedList)
        }
    }
}
