/*
 * Holds one pane's clip list, loaded through a cache-file repository, and the ids of clips pinned
 * as deck panes, both as state flows. startInitialLoader reads without forcing a reload and
 * refresh forces one. Both clear the list to null first, so null means loading or not yet loaded.
 * Detail, context-menu and pin requests are relayed to collectors as one-shot events.
 */
package com.fennoria.pf_mky_clips_fragment

import androidx.lifecycle.viewModelScope
import com.fennoria.domain.PaneType
import com.fennoria.pf_timeline_fragment_impl.lazy_column.LazyColumnViewModel
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.MkyClipsRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import misskey4j.entity.Clip

class MkyClipsFragmentViewModel : LazyColumnViewModel() {
    /**
     * Null until the first load finishes and again during each reload, when getItemCount reports
     * 0.
     */
    private val _items = MutableStateFlow<List<Clip>?>(null)
    val items: StateFlow<List<Clip>?> = _items.asStateFlow()
    /**
     * With no replay or buffer, an event emitted while nothing collects is dropped.
     */
    private val _showDetailEvent = MutableSharedFlow<Clip>()
    val showDetailEvent: SharedFlow<Clip> = _showDetailEvent
    private val _showContextMenuEvent = MutableSharedFlow<Clip>()
    val showContextMenuEvent: SharedFlow<Clip> = _showContextMenuEvent

    private val _pinnedClipIds = MutableStateFlow<List<String>>(listOf())
    val pinnedClipIds: StateFlow<List<String>> = _pinnedClipIds.asStateFlow()

    private val _toggleClipPinnedEvent = MutableSharedFlow<Clip>()
    val toggleClipPinnedEvent: SharedFlow<Clip> = _toggleClipPinnedEvent

    fun refresh() {
        viewModelScope.launch {
            loadItems(forceReload = true)
        }
    }

    private suspend fun loadItems(forceReload: Boolean) {
        withRefreshing {
            // Clearing first lets observers show the loading state before the repository call
            // returns.
            _items.value = null
            _items.value = loadItemsIn(forceReload)
        }
    }

    private suspend fun loadItemsIn(forceReload: Boolean): List<Clip> {
        // The star projection hides the element type, hence the cast below. Clips are then sorted
        // oldest first by createdAt.
        val repository: AbstractCacheFileRepository<*> = MkyClipsRepository(
            pagerFragmentViewModel.tabAccountIdWIN,
            logger
        )
        @Suppress("UNCHECKED_CAST")
        return (repository.loadAsync(forceReload) as List<Clip>).sortedBy { it.createdAt }
    }

    override fun getItemCount(): Int {
        return items.value?.size ?: 0
    }

    fun setPreviewItems(list: List<Clip>) {
        _items.value = list
        isPreview = true
    }

    fun showContextMenu(clip: Clip) {
        viewModelScope.launch {
            _showContextMenuEvent.emit(clip)
        }
    }

    fun showDetail(clip: Clip) {
        viewModelScope.launch {
            _showDetailEvent.emit(clip)
        }
    }

    fun startInitialLoader() {
        viewModelScope.launch {
            loadItems(forceReload = false)
            // Runs only after loadItems returns, but it launches its own coroutine.
            updatePinnedClips()
        }
    }

    fun toggleClipPinned(clip: Clip) {
        viewModelScope.launch {
            _toggleClipPinnedEvent.emit(clip)
        }
    }

    fun updatePinnedClips() {
        viewModelScope.launch {
            // Each clip-type deck pane contributes its clipId and other panes are skipped.
            // Duplicates are kept.
            val clipIds = mainActivityViewModel.deckValue.mapNotNull {
                if (it.type == PaneType.MKY_CLIP) it.param.clipId else null
            }
            logger.dd("タブ一覧からクリップのIDを収集: $clipIds")
            _pinnedClipIds.emit(clipIds)
        }
    }
}
