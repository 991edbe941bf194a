/*
 * Holds the trend list and online-user count for the tab's account, loads both inside
 * withRefreshing, and passes trend taps and context-menu requests to the screen as events. refresh
 * and startInitialLoader both run loadItems on viewModelScope and differ only in the flag passed
 * to the trend repository.
 */
package com.fennoria.pf_mky_trend_fragment

import androidx.lifecycle.viewModelScope
import com.fennoria.pf_timeline_fragment_impl.lazy_column.LazyColumnViewModel
import com.fennoria.shared_core.repository.MkyOnlineUsersCountRepository
import com.fennoria.shared_core.repository.MkyTrendRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import misskey4j.entity.Trend

class MkyTrendFragmentViewModel : LazyColumnViewModel() {
    // 内部変数
    private val _items = MutableStateFlow(listOf<Trend>())
    val items = _items.asStateFlow()

    // オンラインユーザ数
    private val _onlineUsersCount = MutableStateFlow(-1L)
    /**
     * -1 means no count, both before the first load and after a failed one.
     */
    val onlineUsersCount = _onlineUsersCount.asStateFlow()

    override fun getItemCount(): Int = items.value.size

    // 画面イベント
    private val _showTrendDetailEvent = MutableSharedFlow<Trend>()
    /**
     * No replay, so an event emitted while nothing collects is dropped.
     */
    val showTrendDetailEvent: SharedFlow<Trend> = _showTrendDetailEvent
    private val _showTrendContextMenuEvent = MutableSharedFlow<Trend>()
    val showTrendContextMenuEvent: SharedFlow<Trend> = _showTrendContextMenuEvent

    // 指定アカウント
    private suspend fun loadItemsIn(forceLoadFromNet: Boolean): List<Trend> {
        val repository = MkyTrendRepository(pagerFragmentViewModel.tabAccountIdWIN, logger)
        return repository.loadAsync(forceLoadFromNet)
    }

    private suspend fun loadItems(forceReload: Boolean) {
        withRefreshing {
            try {
                // A failed count is logged and reset to -1 so that trends still load.
                val repository = MkyOnlineUsersCountRepository(pagerFragmentViewModel.tabAccountIdWIN.instanceName, logger)
                _onlineUsersCount.value = repository.loadAsync(false)
            } catch (e: Exception) {
                logger.ee(e)
                _onlineUsersCount.value = -1
            }
            // Clearing first leaves the list empty while loading, and still empty if loadItemsIn
            // throws.
            _items.value = listOf() // 一旦クリア
            _items.value = loadItemsIn(forceReload)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            loadItems(true)
        }
    }

    fun startInitialLoader() {
        viewModelScope.launch {
            loadItems(false)
        }
    }

    /**
     * Sets state directly without touching either repository.
     */
    fun setPreviewData(list: List<Trend>, onlineUsersCount: Long) {
        _items.value = list
        _onlineUsersCount.value = onlineUsersCount
    }

    fun showTrendDetail(trend: Trend) {
        viewModelScope.launch {
            _showTrendDetailEvent.emit(trend)
        }
    }

    fun showTrendContextMenu(trend: Trend) {
        viewModelScope.launch {
            _showTrendContextMenuEvent.emit(trend)
        }
    }
}
