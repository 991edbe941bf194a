/*
 * Loads a Bluesky timeline pane, choosing for each pane type between reading cached items from the
 * local database and fetching from the API. loadItems is the single dispatch point, and the feed,
 * search and notification branches each pick a DB load or an API fetch from the fetch flag. Each
 * API fetch gets a new pager sized by the configured count plus the current item list from
 * uiState. After a notification load, a background pass fills in posts around the saved scroll
 * position. If that pass fails, a flag stops later passes from running.
 */
package com.fennoria.pf_bsky.timeline

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain_bsky.BsPager
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyFetcher
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyNotificationFetcher
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyPostsInNotificationFetcher
import com.fennoria.pf_bsky.timeline.fetcher.BlueskySearchFetcher
import com.fennoria.pf_bsky.timeline.loader.BlueskyDBLoader
import com.fennoria.pf_bsky.timeline.loader.BlueskyNotificationDBLoader
import com.fennoria.pf_bsky.timeline.usecase.BsLoadConversationUseCase
import com.fennoria.pf_core.lazy_column.LazyColumnScrollInfoUseCase
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BsTimelineViewModel : LazyColumnViewModel() {
    private val _uiState = MutableStateFlow(UiState())
    private val uiState: StateFlow<UiState> = _uiState
    /**
     * Set to true only when a complement pass throws. Later notification loads then skip the pass
     * for as long as the flag stays true.
     */
    var stopNotificationComplementationFetcher: Boolean = false

    private suspend fun loadDBOrFetchAPIForFeeds(fetch: Boolean) {
        if (fetch) {
            BlueskyFetcher(this).fetchAsync(
                BsPager(TPConfig(logger).tweetGetCount, null),
                TPConfig.scrollPosTypeForNewFetch.toScrollPosType,
                uiState.value.items,
            )
        } else {
            BlueskyDBLoader(this).loadDbAsync()
        }
    }

    private suspend fun loadDBOrFetchAPIForNotifications(fetch: Boolean) {
        if (fetch) {
            BlueskyNotificationFetcher(this).fetchAsync(BsPager(TPConfig(logger).tweetGetCount, null), TPConfig.scrollPosTypeForNewFetch.toScrollPosType, uiState.value.items)
        } else {
            BlueskyNotificationDBLoader(this).loadDbAsync()
        }
        if (stopNotificationComplementationFetcher) {
            logger.dd { "エラーで停止中なので補完取得しない" }
        } else {
            // Launched rather than awaited, so the load returns without waiting for the complement
            // pass. The item list is read when the coroutine runs, after the load above has
            // finished.
            viewModelScope.launch { loadPostsInNotificationsAroundCursor(uiState.value.items) }
        }
    }

    private suspend fun loadDBOrFetchAPIForSearch(fetch: Boolean) {
        if (fetch) {
            val searchText = searchText.value
            logger.dd { "search: $searchText" }
            // An empty query returns here, before any items are cleared or fetched.
            if (searchText.isEmpty()) {
                logger.dd { "検索文字列が空なので何もしない" }
                return
            }
            // If the pane already has a search name and the text differs, the items are cleared
            // and the new name is copied to this pane's JSON, the current tab's pane info, the
            // saved deck, the side menu and the pager. If the text matches, the items are kept. If
            // the pane has no name, the items are only cleared.
            if (paneInfo.param.searchName != null) {
                if (paneInfo.param.searchName != searchText) {
                    _uiState.update { it.copy(items = emptyList()) }
                    logger.dd { "paneInfo も変更する [" + paneInfo.param.searchName + "] => [" + searchText + "]" }
                    // 列のsearchNameを更新
                    paneInfo.param.searchName = searchText
                    pagerFragmentViewModel.recreatePaneInfoJson()

                    // メインの列情報を取得してsearchNameを更新
                    val mainPaneInfo = mainActivityViewModel.paneInfo(mainActivityViewModel.currentTab)
                    mainPaneInfo.param.searchName = searchText
                    mainActivityViewModel.saveDeckIfHome()

                    // サイドメニューも更新
                    mainActivityViewModel.setupSideMenuEvent.call()
                    // ViewPagerも更新
                    mainActivityViewModel.notifyPagerDataSetChanged.call()
                }
            } else {
                _uiState.update { it.copy(items = emptyList()) }
            }
            BlueskySearchFetcher(this).fetchAsync(
                searchText,
                BsPager(TPConfig(logger).tweetGetCount, null),
                TPConfig.scrollPosTypeForNewFetch.toScrollPosType,
                uiState.value.items,
            )
        } else {
            val searchName = paneInfo.param.searchName
            // A DB load happens only when a search name is stored; otherwise the search guide is
            // shown.
            if (!searchName.isNullOrEmpty()) {
                BlueskyDBLoader(this).loadDbAsync()
            } else {
                showSearchGuide()
            }
        }
    }

    private suspend fun loadItems(fetch: Boolean) {
        when (paneInfo.type) {
            PaneType.BS_HOME_TIMELINE,
            PaneType.BS_USER_POSTS,
            PaneType.BS_LIKE,
            PaneType.BS_LIST,
            PaneType.BS_FEED,
            -> loadDBOrFetchAPIForFeeds(fetch)

            PaneType.BS_SEARCH -> loadDBOrFetchAPIForSearch(fetch)
            // User search always goes to the network with the current text, whatever the fetch
            // flag says.
            PaneType.BS_SEARCH_USER -> searchUser(searchText.value, null, false)

            PaneType.BS_CONVERSATION -> {
                val fetchThread = paneInfo.param.autoSearchReplyTweets
                // This branch and the follow, follower and known-follower branches ignore the
                // fetch flag and always load over the network, wrapped by
                // networkLoadingWithPagerClearOrThrow.
                networkLoadingWithPagerClearOrThrow { BsLoadConversationUseCase(this).loadConversation(fetchThread) }
            }

            PaneType.BS_FOLLOW -> {
                networkLoadingWithPagerClearOrThrow { fetchUsers(null) }
            }

            PaneType.BS_FOLLOWER -> {
                networkLoadingWithPagerClearOrThrow { fetchUsers(null) }
            }

            PaneType.BS_KNOWN_FOLLOWER -> {
                networkLoadingWithPagerClearOrThrow { fetchKnownFollowers(null) }
            }

            PaneType.BS_NOTIFICATIONS -> loadDBOrFetchAPIForNotifications(fetch)
            PaneType.BS_QUOTED_POSTS,
            PaneType.BS_FEEDS,
            -> BsFileRequestDelegate(this).loadItems(fetch)

            else -> {
                // Any other type is logged and reported to the user rather than thrown.
                logger.ee("未対応の PaneType: ${paneInfo.type}")
                pagerFragmentViewModel.showSnackbarOrToast("Unsupported type(${paneInfo.type})")
            }
        }
    }

    suspend fun loadPostsInNotificationsAroundCursor(notifications: List<ListData>) {
        val firstItemCid = LazyColumnScrollInfoUseCase(pagerFragmentViewModel).loadScrollInfo()
        // Yields -1 when the saved id is not in the list. Then indexFrom is -6 and is coerced to
        // 0, and indexTo is 4, so the first five items are used.
        val firstItemIndex = notifications.indexOfFirst { it.id == firstItemCid }
        logger.dd { "firstItemIndex[$firstItemIndex], firstItemCid[$firstItemCid]" }

        // 先頭表示位置の前後5件ずつを補完対象とする
        val indexFrom = firstItemIndex - 5
        val indexTo = firstItemIndex + 5
        // Example: index 20 in 100 items gives the slice 15..25, which is 11 items. For an empty
        // list the range is 0..-1, which is empty, so no items are targeted.
        val targets = notifications.slice(IntRange(indexFrom.coerceAtLeast(0), indexTo.coerceAtMost(notifications.size - 1)))

        withRefreshing {
            try {
                logger.dd { "ポスト補完取得開始(AroundCursor): ${targets.size}" }
                BlueskyPostsInNotificationFetcher(this).loadPostsInNotifications(targets)
            } catch (e: Exception) {
                stopNotificationComplementationFetcher = true
            }
        }
    }
}
