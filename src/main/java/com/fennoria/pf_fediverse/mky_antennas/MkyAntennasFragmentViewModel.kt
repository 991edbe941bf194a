/*
 * Holds the antenna list for one account tab and the UI events raised from it. startInitialLoader
 * loads the list, using the repository cache when possible, and then derives pinned antenna IDs
 * from the deck. refresh reloads with forceReload set. Row taps only emit antennas on shared flows
 * for the screen to act on.
 */
package com.fennoria.pf_fediverse.mky_antennas

import androidx.lifecycle.viewModelScope
import com.fennoria.core_fediverse.repository.MkyAntennasRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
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

    override val listItems: StateFlow<List<ListData>> = MutableStateFlow(emptyList())

    // アンテナ詳細表示イベント
    private val _showAntennaDetailEvent = MutableSharedFlow<Antenna>()
    /**
     * These flows have no replay, so an antenna emitted while nothing is collecting is dropped,
     * not delivered later.
     */
    val showAntennaDetailEvent: SharedFlow<Antenna> = _showAntennaDetailEvent

    // アンテナコンテキストメニュー表示イベント
    private val _showAntennaContextMenuEvent = MutableSharedFlow<Antenna>()
    val showAntennaContextMenuEvent: SharedFlow<Antenna> = _showAntennaContextMenuEvent

    // ピン留めされたアンテナIDのリスト（タブ一覧から取得）
    private val _pinnedAntennaIds = MutableStateFlow<List<String>>(emptyList())
    val pinnedAntennaIds: StateFlow<List<String>> = _pinnedAntennaIds.asStateFlow()

    // ピン留め切り替えイベント
    private val _toggleAntennaPinnedEvent = MutableSharedFlow<Antenna>()
    val toggleAntennaPinnedEvent: SharedFlow<Antenna> = _toggleAntennaPinnedEvent

    private suspend fun loadItems(forceReload: Boolean) {
        withRefreshing {
            // Emptying the list first means old antennas are not shown while the load runs.
            _items.value = emptyList()
            _items.value = loadItemsIn(forceReload)
        }
    }

    private suspend fun loadItemsIn(forceReload: Boolean): List<Antenna> {
        // A new repository is built for each load, bound to this tab's account ID.
        val repository = MkyAntennasRepository(
            pagerFragmentViewModel.tabAccountIdWIN,
            logger
        )
        return repository.loadAsync(forceReload)
    }

    /**
     * The count comes from items, so it follows the antenna list and not listItems.
     */
    override val itemCount: Int
        get() = items.value.size

    override fun refresh() {
        logger.dd { "start" }
        // Coroutine で処理
        viewModelScope.launch {
            // 1. 以前のリスト状態のキャッシュを削除してから、リストをロード＋表示
            loadItems(true)
        }
    }

    /**
     * Replaces the shown list directly, without a load or refreshing state.
     */
    fun setItems(list: List<Antenna>) {
        _items.value = list
    }

    fun showAntennaContextMenu(antenna: Antenna) {
        viewModelScope.launch {
            _showAntennaContextMenuEvent.emit(antenna)
        }
    }

    fun showAntennaDetail(antenna: Antenna) {
        viewModelScope.launch {
            _showAntennaDetailEvent.emit(antenna)
        }
    }

    override fun startInitialLoader() {
        viewModelScope.launch {
            loadItems(false)
            // This runs after loadItems returns, but it launches its own coroutine, so it does not
            // block the caller.
            updatePinnedAntennas()
        }
    }

    fun toggleAntennaPinned(antenna: Antenna) {
        viewModelScope.launch {
            _toggleAntennaPinnedEvent.emit(antenna)
        }
    }

    // タブ一覧からアンテナIDを再計算してStateFlowに反映
    fun updatePinnedAntennas() {
        viewModelScope.launch {
            // Pinned IDs follow deck order. For example, panes [MKY_ANTENNA "a", another type,
            // MKY_ANTENNA "b"] give ["a", "b"].
            val ids = mainActivityViewModel.deckValue
                .mapNotNull { if (it.type == PaneType.MKY_ANTENNA) it.param.antennaId else null }
            logger.dd { "タブ一覧からアンテナのIDを収集: $ids" }
            _pinnedAntennaIds.emit(ids)
        }
    }
}
