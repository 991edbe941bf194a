/*
 * Each tap or long press becomes an Effect, emitted on a shared flow for the fragment to act on.
 * Loading builds a repository for the pane's account and screen name and records the load time on
 * the pager view model. The result goes into the state, and then the pinned ids are recomputed
 * from the deck's TW_LIST panes. refresh always forces a reload, while startInitialLoader loads
 * from the repository's normal path and only when an account is logged in.
 */
package com.fennoria.pf_tw.lists

import androidx.lifecycle.viewModelScope
import com.fennoria.domain.PaneType
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_tw.lists.repository.TwFileListsRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import twitter4j.UserList

/**
 * The Twitter lists screen's state (the lists of the pane's user, or the lists they are a member
 * of, and which of them are pinned as tabs) and its one-time events, as the Mastodon lists screen
 * keeps them.
 */
class TwListsFragmentViewModel : LazyColumnViewModel() {

    /**
     * Starts with loading true and no items, so the screen shows loading until the first load
     * finishes.
     */
    private val _uiState = MutableStateFlow(TwListsFragmentUiState())
    val uiState = _uiState.asStateFlow()

    sealed class Effect {
        data class ShowList(val list: UserList) : Effect()
        data class ShowContextMenu(val list: UserList) : Effect()
        data class ToggleListPinned(val list: UserList) : Effect()
        data class ShowUserProfile(val list: UserList) : Effect()
        data class ShowUserTimeline(val list: UserList) : Effect()
    }

    // For one-time events
    private val _effect = MutableSharedFlow<Effect>()
    /**
     * With no replay or buffer, an effect emitted while nothing collects is dropped rather than
     * queued.
     */
    val effect = _effect.asSharedFlow()

    data class TwListsFragmentUiState(
        val loading: Boolean = true,
        val items: List<UserList> = emptyList(),
        val pinnedListIds: Set<Long> = emptySet(),
    )

    /**
     * Reads the current items, so this is 0 while a load is in progress, because loadItems empties
     * the list first.
     */
    override val itemCount: Int
        get() = uiState.value.items.size

    fun onClick(list: UserList) = dispatch(Effect.ShowList(list))

    fun onLongClick(list: UserList) = dispatch(Effect.ShowContextMenu(list))

    fun toggleListPinned(list: UserList) = dispatch(Effect.ToggleListPinned(list))

    fun onClickThumbnail(list: UserList) = dispatch(Effect.ShowUserProfile(list))

    fun onLongClickThumbnail(list: UserList) = dispatch(Effect.ShowUserTimeline(list))

    /**
     * Replaces the whole state at once and starts no load.
     */
    fun setPreviewData(uiStateValue: TwListsFragmentUiState) {
        _uiState.value = uiStateValue
    }

    override fun refresh() {
        logger.dd { "start" }
        viewModelScope.launch {
            loadItems(forceReload = true)
        }
    }

    override fun startInitialLoader() {
        if (pagerFragmentViewModel.accountProvider.isAlreadyLogin) {
            viewModelScope.launch {
                loadItems(forceReload = false)
            }
        } else {
            logger.ii("未認証なのでロードしない")
        }
    }

    /**
     * The list is emptied first so stale rows vanish while loading. updatePinnedLists launches its
     * own coroutine, so pinned ids may update after items do.
     */
    private suspend fun loadItems(forceReload: Boolean) {
        withRefreshing {
            _uiState.update { it.copy(loading = true, items = emptyList()) }
            _uiState.update { it.copy(loading = false, items = loadItemsIn(forceReload)) }
            updatePinnedLists()
            true
        }
    }

    /**
     * A new repository is built on every load. A null screen name is passed through, and a null
     * result becomes an empty list.
     */
    private suspend fun loadItemsIn(forceReload: Boolean): List<UserList> {
        val repository = TwFileListsRepository(
            pagerFragmentViewModel.tabAccountIdWIN.accountId,
            pagerFragmentViewModel.paneInfo.param.screenName?.rawValue,
            pagerFragmentViewModel.paneInfo,
            logger
        )
        return repository.loadAsync(forceReload).orEmpty().also {
            // ロード日時を記録
            pagerFragmentViewModel.setLastLoadedTime(repository.store.lastModified ?: 0L)
        }
    }

    /**
     * Each emit runs in its own coroutine, so a tap never blocks on a slow collector.
     */
    fun dispatch(effect: Effect) {
        viewModelScope.launch {
            logger.dd { "dispatch: $effect" }
            _effect.emit(effect)
        }
    }

    /**
     * For example, a deck with TW_LIST panes for lists 10 and 20 plus a home pane gives {10, 20}.
     * A TW_LIST pane whose listIdAsLong is null is skipped.
     */
    fun updatePinnedLists() {
        viewModelScope.launch {
            // ペインからリストのIDを取得
            val listIds = mainActivityViewModel.deckValue.mapNotNull {
                if (it.type == PaneType.TW_LIST) it.param.listIdAsLong else null
            }
            logger.dd { "タブ一覧からリストのIDを収集: $listIds" }
            _uiState.update { it.copy(pinnedListIds = listIds.toSet()) }
        }
    }
}
