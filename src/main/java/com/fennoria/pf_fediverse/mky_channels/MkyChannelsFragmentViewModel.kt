/*
 * Holds the channel list for one account's channels pane and turns taps on a channel into one-off
 * events for the screen to collect. Loading goes through a cache-file repository inside
 * withRefreshing: the list is cleared, then replaced by the result, and a NeedReauthException is
 * stored in needReauthStateFlow rather than thrown on. Pinned ids come separately from the deck's
 * panes. So startInitialLoader loads channels and then recomputes pinned ids, while refresh only
 * reloads channels.
 */
package com.fennoria.pf_fediverse.mky_channels

import androidx.lifecycle.viewModelScope
import com.fennoria.core_fediverse.repository.MkyChannelsRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.shared_core.NeedReauthException
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import misskey4j.entity.Channel

class MkyChannelsFragmentViewModel : LazyColumnViewModel() {

    private val _items = MutableStateFlow<List<Channel>>(listOf())
    val items: StateFlow<List<Channel>> = _items.asStateFlow()

    /**
     * Counts the channels in items, not listItems.
     */
    override val itemCount: Int
        get() = items.value.size

    /**
     * Nothing here writes to this flow, so it stays an empty list; channel rows reach the screen
     * through items.
     */
    override val listItems: StateFlow<List<ListData>> = MutableStateFlow(listOf())

    /**
     * These shared flows have no replay, so an event emitted while nothing is collecting is
     * dropped rather than delivered later.
     */
    private val _showChannelDetailEvent = MutableSharedFlow<Channel>()
    val showChannelDetailEvent: SharedFlow<Channel> = _showChannelDetailEvent
    private val _showChannelContextMenuEvent = MutableSharedFlow<Channel>()
    val showChannelContextMenuEvent: SharedFlow<Channel> = _showChannelContextMenuEvent

    val _pinnedChannelIds = MutableStateFlow<List<String>>(listOf())
    val pinnedChannelIds: StateFlow<List<String>> = _pinnedChannelIds.asStateFlow()
    private val _toggleChannelPinnedEvent = MutableSharedFlow<Channel>()
    val toggleChannelPinnedEvent: SharedFlow<Channel> = _toggleChannelPinnedEvent

    /**
     * Keeps the last reauth failure; a later successful load does not reset it to null.
     */
    val needReauthStateFlow = MutableStateFlow<NeedReauthException?>(null)

    private val _startRefreshTokenFlow = MutableSharedFlow<Unit>()
    val startRefreshTokenFlow: SharedFlow<Unit> = _startRefreshTokenFlow

    /**
     * Passes forceReload = true, unlike the initial load; pinned ids are left as they are.
     */
    override fun refresh() {
        logger.dd { "start" }
        viewModelScope.launch {
            loadItems(true)
        }
    }

    fun setItems(list: List<Channel>) {
        _items.value = list
    }

    fun showChannelContextMenu(channel: Channel) {
        viewModelScope.launch {
            _showChannelContextMenuEvent.emit(channel)
        }
    }

    fun showChannelDetail(channel: Channel) {
        viewModelScope.launch {
            _showChannelDetailEvent.emit(channel)
        }
    }

    override fun startInitialLoader() {
        viewModelScope.launch {
            loadItems(false)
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

    /**
     * Collects channelId from every MKY_CHANNEL pane in deck order, e.g. panes [home, channel A,
     * channel B] give [A, B]; a null channelId is dropped and duplicates are kept.
     */
    fun updatePinnedChannels() {
        viewModelScope.launch {
            val deckValue = mainActivityViewModel.getDeckValue()
            val channelIds =
                deckValue
                    .map {
                        if (it.type == PaneType.MKY_CHANNEL) {
                            it.param.channelId
                        } else {
                            null
                        }
                    }
                    .filterNotNull()
            logger.dd {
                "\u30bf\u30d6\u4e00\u89a7\u304b\u3089\u30c1\u30e3\u30f3\u30cd\u30eb\u306eID\u3092\u53ce\u96c6: $channelIds"
            }
            _pinnedChannelIds.emit(channelIds)
        }
    }

    private suspend fun loadItems(
        forceReload: Boolean) {
        withRefreshing {
            try {
                // Clearing first shows an empty list during the load, and the list stays empty if
                // loadItemsIn throws.
                _items.value = listOf()
                _items.value = loadItemsIn(forceReload)
            } catch (e: NeedReauthException) {
                needReauthStateFlow.emit(e)
            }
        }
    }

    /**
     * Builds a fresh repository for the tab's account on every call and returns what loadAsync
     * gives for forceReload.
     */
    private suspend fun loadItemsIn(forceReload: Boolean): List<Channel> {
        val repository: AbstractCacheFileRepository<List<Channel>> = MkyChannelsRepository(
            pagerFragmentViewModel.tabAccountIdWIN,
            logger
        )
        return repository.loadAsync(forceReload)
    }
}
