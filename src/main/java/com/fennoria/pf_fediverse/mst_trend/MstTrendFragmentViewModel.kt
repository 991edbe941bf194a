/*
 * Holds the trending tags for a lazy-column screen and relays detail and context-menu requests for
 * a tag as one-shot events. Every load goes through loadItems, which empties the list, reads the
 * repository on the IO dispatcher, records the store's last-modified time on the pager, and
 * publishes the tags with duplicates removed.
 */
package com.fennoria.pf_fediverse.mst_trend

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_fediverse.mst_trend.repository.MstTrendRepository
import com.fennoria.pf_fediverse.mst_trend.util.MstTrendUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import mastodon4j.api.entity.Tag

class MstTrendFragmentViewModel : LazyColumnViewModel() {
    private val _items = MutableStateFlow(listOf<Tag>())
    val items: StateFlow<List<Tag>> = _items.asStateFlow()

    override val listItems: StateFlow<List<ListData>> = MutableStateFlow(emptyList())
    /**
     * Counts the tags in items, not the entries of listItems.
     */
    override val itemCount: Int
        get() = items.value.size

    private suspend fun loadItems(forceReload: Boolean) {
        withRefreshing {
            // Clearing first means observers see an empty list while the reload runs inside
            // withRefreshing.
            _items.value = emptyList()
            _items.value = loadItemsIn(forceReload)
        }
    }

    private suspend fun loadItemsIn(forceReload: Boolean): List<Tag> {
        val repository = MstTrendRepository(pagerFragmentViewModel.tabAccountIdWIN, logger)
        val tagList = withContext(Dispatchers.IO) {
            repository.loadAsync(forceReload)
        }
        // A store with no lastModified is recorded as time 0.
        pagerFragmentViewModel.setLastLoadedTime(repository.store.lastModified ?: 0L)
        return MstTrendUtil.removeDuplicatedTags(tagList)
    }

    override fun startInitialLoader() {
        viewModelScope.launch {
            // The initial load passes false, while refresh passes true to force the repository to
            // reload.
            loadItems(false)
        }
    }

    override fun refresh() {
        logger.dd { "start" }
        viewModelScope.launch {
            loadItems(true)
        }
    }

    /**
     * Sets the tags directly, bypassing the repository and the refreshing state.
     */
    fun setPreviewData(list: List<Tag>) {
        _items.value = list
    }

    /**
     * With no replay or buffer, emit waits until every current collector takes the tag, and a tag
     * emitted while nobody collects is dropped; launching in viewModelScope keeps that wait off
     * the caller.
     */
    private val _showTrendDetailEvent = MutableSharedFlow<Tag>()
    val showTrendDetailEvent: SharedFlow<Tag> = _showTrendDetailEvent
    fun showTrendDetail(trend: Tag) {
        viewModelScope.launch {
            _showTrendDetailEvent.emit(trend)
        }
    }

    /**
     * Follows the same delivery rules as the detail event.
     */
    private val _showTrendContextMenuEvent = MutableSharedFlow<Tag>()
    val showTrendContextMenuEvent: SharedFlow<Tag> = _showTrendContextMenuEvent
    fun showTrendContextMenu(trend: Tag) {
        viewModelScope.launch {
            _showTrendContextMenuEvent.emit(trend)
        }
    }
}
