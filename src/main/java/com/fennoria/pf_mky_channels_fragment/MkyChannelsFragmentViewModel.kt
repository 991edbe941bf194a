/*
 * Holds the channel list for a lazy column and turns UI requests (detail, context menu, pin
 * toggle, token refresh) into shared-flow events for observers to collect. A load runs inside
 * withRefreshing, empties the list, then fills it from a repository built for the tab's account. A
 * NeedReauthException is published to needReauthStateFlow instead of being thrown.
 */
package com.fennoria.pf_mky_channels_fragment

import androidx.lifecycle.viewModelScope
import com.fennoria.domain.PaneType
import com.fennoria.pf_timeline_fragment_impl.lazy_column.LazyColumnViewModel
import com.fennoria.shared_core.NeedReauthException
import com.fennoria.shared_core.repository.MkyChannelsRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import misskey4j.entity.Channel

class MkyChannelsFragmentViewModel : LazyColumnViewModel() {
    private val _items = MutableStateFlow(emptyList<Channel>())
    val items = _items.asStateFlow()

    private val _showChannelDetailEvent = MutableSharedFlow<Channel>()
    val showChannelDetailEvent = _showChannelDetailEvent as SharedFlow<Channel>
    private val _showChannelContextMenuEvent = MutableSharedFlow<Channel>()
    val showChannelContextMenuEvent = _showChannelContextMenuEvent as SharedFlow<Channel>
    val _pinnedChannelIds = MutableStateFlow(emptyList<String>())
    val pinnedChannelIds = _pinnedChannelIds.asStateFlow()
    private val _toggleChannelPinnedEvent = MutableSharedFlow<Channel>()
    val toggleChannelPinnedEvent = _toggleChannelPinnedEvent as SharedFlow<Channel>
    val needReauthStateFlow = MutableStateFlow<NeedReauthException?>(null)
    private val _startRefreshTokenFlow = MutableSharedFlow<Unit>()
    val startRefreshTokenFlow = _startRefreshTokenFlow as SharedFlow<Unit>

    private suspend fun loadItems(forceReload: Boolean) {
        withRefreshing {
            try {
                // Emptying first means a load that fails leaves an empty list rather than the
                // previous channels.
                _items.value = emptyList()
                _items.value = loadItemsIn(forceReload)
            } catch (e: NeedReauthException) {
                needReauthStateFlow.emit(e)
            }
        }
    }

    private suspend fun loadItemsIn(forceReload: Boolean): List<Channel> {
        // The account id is read on each call, so each load uses the tab's current account.
        val accountId = pagerFragmentViewModel.tabAccountIdWIN

        val repository = MkyChannelsRepository(
            accountId, logger
        )
        return repository.loadAsync(forceReload)
    }

    /**
     * itemCount follows the current list, so it reads zero while a load is in progress.
     */
    override val itemCount get() = items.value.size

    fun refresh() {
        viewModelScope.launch {
            // Passing true asks the repository to force a reload, while startInitialLoader passes
            // false.
            loadItems(true)
        }
    }

    fun setItems(list: List<Channel>) {
        _items.value = list
    }

    fun showChannelContextMenu(channel: Channel) {
        viewModelScope.launch {
            // These flows have no replay or buffer, so an event emitted while nothing collects is
            // dropped, and emit waits for the active collectors.
            _showChannelContextMenuEvent.emit(channel)
        }
    }

    fun showChannelDetail(channel: Channel) {
        viewModelScope.launch {
            _showChannelDetailEvent.emit(channel)
        }
    }

    fun startInitialLoader() {
        viewModelScope.launch {
            loadItems(false)
            // updatePinnedChannels starts its own coroutine, so it begins after the load finishes
            // but is not awaited.
            updatePinnedChannels()
        }
    }

    fun startRefreshToken() {
        viewModelScope.launch {
            _startRefreshTokenFlow.emit(Unit)
        }
    }

    fun toggleChannelPinned(channel: Channel) {
        viewModelScope.launch {
            _toggleChannelPinnedEvent.emit(channel)
        }
    }

    fun updatePinnedChannels() {
        viewModelScope.launch {
            // タブ一覧からチャンネルのIDを収集
            val paneList = mainActivityViewModel.deckValue
            // For example, a deck with two MKY_CHANNEL panes and one other pane yields the two
            // panes' channel ids.
            val channelIdList = paneList.mapNotNull { paneInfo ->
                when (paneInfo.type) {
                    PaneType.MKY_CHANNEL -> paneInfo.param.channelId
                    else -> null
                }
            }
            logger.dd("タブ一覧からチャンネルのIDを収集: $channelIdList")
            _pinnedChannelIds.emit(channelIdList)
        }
    }
}
