/*
 * Keeps the Misskey trend list and the server's active user count for a lazy-column screen, each
 * exposed as a read-only StateFlow. Both refresh and startInitialLoader launch loadItems in
 * viewModelScope, and only refresh forces a reload. Inside withRefreshing, loadItems first fetches
 * the user count, then clears and refills the trend list. Taps on a trend become one-shot
 * SharedFlow events for the UI to collect.
 */
package com.fennoria.pf_fediverse.mky_trend

import androidx.lifecycle.viewModelScope
import com.fennoria.shared_core.repository.MkyOnlineUsersCountRepository
import com.fennoria.core_fediverse.repository.MkyTrendRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import misskey4j.entity.Trend

class MkyTrendFragmentViewModel : LazyColumnViewModel() {
    private val _items = MutableStateFlow<List<Trend>>(emptyList())
    val items: StateFlow<List<Trend>> = _items.asStateFlow()

    override val itemCount: Int
        get() = items.value.size

    /**
     * This flow always stays empty, so itemCount is taken from items instead.
     */
    override val listItems: StateFlow<List<ListData>> = MutableStateFlow(emptyList())

    override fun refresh() {
        logger.dd { "start" }
        viewModelScope.launch {
            loadItems(true)
        }
    }

    override fun startInitialLoader() {
        viewModelScope.launch {
            loadItems(false)
        }
    }

    private suspend fun loadItems(forceReload: Boolean) {
        withRefreshing {

            // 自サーバーのアクティブユーザー数を取得
            try {
                val repository = MkyOnlineUsersCountRepository(
                    pagerFragmentViewModel.tabAccountIdWIN.instanceName,
                    logger
                )
                // The count is never force-reloaded, even when refresh forces the trend reload.
                _onlineUsersCount.value = repository.loadAsync(false)
            } catch (e: Exception) {
                logger.ee(e)
                // -1 matches the initial value, so a failure reads the same as not yet loaded.
                _onlineUsersCount.value = -1
            }

            // トレンドを更新
            _items.value = emptyList()
            _items.value = loadItemsIn(forceReload)
        }
    }

    private suspend fun loadItemsIn(forceReload: Boolean): List<Trend> {
        val repository = MkyTrendRepository(pagerFragmentViewModel.tabAccountIdWIN, logger)
        return repository.loadAsync(forceReload)
    }

    /**
     * 自サーバーのアクティブユーザー数
     */
    private val _onlineUsersCount = MutableStateFlow(-1L)
    /**
     * Holds -1 until a load succeeds or after a failed load.
     */
    val onlineUsersCount: StateFlow<Long> = _onlineUsersCount.asStateFlow()

    /**********************************************/
    // UI表示イベント
    /**********************************************/
    // 詳細画面表示イベント
    private val _showTrendDetailEvent = MutableSharedFlow<Trend>()
    /**
     * Nothing is replayed or buffered, so an emit with no collector is lost, and with collectors
     * it suspends until each one takes it, hence the launch.
     */
    val showTrendDetailEvent: SharedFlow<Trend> = _showTrendDetailEvent
    fun showTrendDetail(trend: Trend) {
        viewModelScope.launch {
            _showTrendDetailEvent.emit(trend)
        }
    }

    // コンテキストメニュー表示イベント
    private val _showTrendContextMenuEvent = MutableSharedFlow<Trend>()
    val showTrendContextMenuEvent: SharedFlow<Trend> = _showTrendContextMenuEvent
    fun showTrendContextMenu(trend: Trend) {
        viewModelScope.launch {
            _showTrendContextMenuEvent.emit(trend)
        }
    }

    /**********************************************/
    // プレビュー用
    /**********************************************/
    fun setPreviewData(list: List<Trend>, onlineUsersCount: Long) {
        // Sets both flows directly, with no repository call and no withRefreshing.
        _items.value = list
        _onlineUsersCount.value = onlineUsersCount
    }
}
