package com.fennoria.pf_bsky.timeline

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.BlueskyObjectFactory
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.getGuessPagerType
import com.fennoria.core_bsky.headingText
import com.fennoria.core_bsky.util.BsMuteChecker
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.domain_bsky.BsPager
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyFetcher
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyNotificationFetcher
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyPostsInNotificationFetcher
import com.fennoria.pf_bsky.timeline.fetcher.BlueskySearchFetcher
import com.fennoria.pf_bsky.timeline.fetcher.PostsInNotificationQueueFetcher
import com.fennoria.pf_bsky.timeline.loader.BlueskyDBLoader
import com.fennoria.pf_bsky.timeline.loader.BlueskyNotificationDBLoader
import com.fennoria.pf_bsky.timeline.usecase.BsLoadConversationUseCase
import com.fennoria.pf_bsky.timeline.usecase.ListInfoForBluesky
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView

class BsTimelineFragmentViewModel : LazyColumnViewModel() {
    private val _uiState = MutableStateFlow(UiState())
    private val uiState: StateFlow<UiState> = _uiState

    /**
     * A network load always starts from a new BsPager with a null second argument, sized by
     * tweetGetCount.
     */
    private suspend fun loadDBOrFetchAPIForFeeds(loadViaNetwork: Boolean) {
        if (!loadViaNetwork) {
            // キャッシュから取得
            BlueskyDBLoader(this).loadDbAsync()
        } else {
            // APIから取得
            BlueskyFetcher(this).fetchAsync(
                BsPager(TPConfig(logger).tweetGetCount, null),
                TPConfig.scrollPosTypeForNewFetch.toScrollPosType,
                uiState.value.items,
            )
        }
    }

    /**
     * Posts referenced around the cursor are fetched after either branch, using the items as they
     * stand once loading finishes.
     */
    private suspend fun loadDBOrFetchAPIForNotifications(loadViaNetwork: Boolean) {
        if (!loadViaNetwork) {
            // キャッシュから取得
            BlueskyNotificationDBLoader(this).loadDbAsync()
        } else {
            // APIから取得
            BlueskyNotificationFetcher(this).fetchAsync(
                BsPager(TPConfig(logger).tweetGetCount, null),
                TPConfig.scrollPosTypeForNewFetch.toScrollPosType,
                uiState.value.items,
            )
        }
        // カーソル周辺の通知内post情報を取得
        BlueskyPostsInNotificationFetcher(this).loadPostsInNotificationsAroundCursor(uiState.value.items)
    }

    private suspend fun loadDBOrFetchAPIForSearch(loadViaNetwork: Boolean) {
        if (!loadViaNetwork) {
            // 検索文字列が未設定なら検索ガイドを表示
            val searchName = paneInfo.param.searchName
            // Without a saved query the DB is not read, and the search guide is shown instead.
            if (searchName.isNullOrEmpty()) {
                showSearchGuide()
            } else {
                // キャッシュから取得
                BlueskyDBLoader(this).loadDbAsync()
            }
        } else {
            val searchKey = searchText.value
            logger.dd { "search: $searchKey" }
            // An empty query fetches nothing and leaves the current list and pane info unchanged.
            if (searchKey.isEmpty()) {
                logger.dd { "検索文字列が空なので何もしない" }
                return
            }
            if (paneInfo.param.searchName != null) {
                if (paneInfo.param.searchName != searchKey) {
                    // The query differs from the saved one, so the old results are cleared first.
                    // The fetcher below is then given an empty list, and no old results mix into
                    // the new search.
                    _uiState.update { curr ->
                        curr.copy(
                            items = emptyList(),
                        )
                    }
                    // 前回検索文字列から変わっていたら表示中文字列を更新
                    logger.dd { "paneInfo も変更する [${paneInfo.param.searchName}] => [$searchKey]" }
                    // The new query is written to this pane, the pager's pane JSON and the current
                    // tab's pane info. The deck is then saved, and the side menu and pager are
                    // refreshed so every view shows the new query.
                    paneInfo.param.searchName = searchKey
                    pagerFragmentViewModel.recreatePaneInfoJson()
                    mainActivityViewModel.paneInfo(mainActivityViewModel.currentTab).param.searchName = searchKey
                    mainActivityViewModel.saveDeckIfHome()
                    mainActivityViewModel.setupSideMenuEvent.call()
                    mainActivityViewModel.notifyPagerDataSetChanged.call()
                }
            } else {
                // With no saved query, the list is always cleared before the first search.
                _uiState.update { curr ->
                    curr.copy(
                        items = emptyList(),
                    )
                }
            }
            // APIから取得
            BlueskySearchFetcher(this).fetchAsync(
                searchKey,
                BsPager(TPConfig(logger).tweetGetCount, null),
                TPConfig.scrollPosTypeForNewFetch.toScrollPosType,
                uiState.value.items,
            )
        }
    }

    private suspend fun loadItems(loadViaNetwork: Boolean) {
        when (paneInfo.type) {
            PaneType.BS_USER_POSTS,
            PaneType.BS_LIKE,
            PaneType.BS_FEED,
            PaneType.BS_LIST,
            PaneType.BS_HOME_TIMELINE,
            -> {
                loadDBOrFetchAPIForFeeds(loadViaNetwork)
            }
            PaneType.BS_SEARCH -> {
                loadDBOrFetchAPIForSearch(loadViaNetwork)
            }
            PaneType.BS_SEARCH_USER -> {
                // User search ignores loadViaNetwork and always runs on the current search text.
                searchUser(searchText.value, null, false)
            }
            PaneType.BS_CONVERSATION -> {
                val fetchThread = paneInfo.param.autoSearchReplyTweets
                // Conversations, follows, followers and known followers ignore loadViaNetwork and
                // always load through networkLoadingWithPagerClearOrThrow.
                networkLoadingWithPagerClearOrThrow {
                    BsLoadConversationUseCase(this).loadConversation(fetchThread)
                }
            }
            PaneType.BS_FOLLOW, PaneType.BS_FOLLOWER -> {
                networkLoadingWithPagerClearOrThrow {
                    fetchUsers(null)
                }
            }
            PaneType.BS_KNOWN_FOLLOWER -> {
                networkLoadingWithPagerClearOrThrow {
                    fetchKnownFollowers(null)
                }
            }
            PaneType.BS_NOTIFICATIONS -> {
                loadDBOrFetchAPIForNotifications(loadViaNetwork)
            }
            // Feed lists and quoted posts share the same delegate, which is given loadViaNetwork.
            PaneType.BS_FEEDS -> {
                BsFileRequestDelegate(this).loadItems(loadViaNetwork)
            }
            PaneType.BS_QUOTED_POSTS -> {
                BsFileRequestDelegate(this).loadItems(loadViaNetwork)
            }
            else -> {
                // For any other type, nothing is loaded; the type is logged and reported to the
                // user.
                logger.ee("未対応の PaneType: ${paneInfo.type}")
                pagerFragmentViewModel.showSnackbarOrToast("Unsupported type(${paneInfo.type})")
            }
        }
    }

    private fun onClickPagerWithScrollPos(
        data: BsPagerListData,
        scrollPosType: ScrollPosType,
    ) {
        logger.dd { "start" }
        // The fetch runs in viewModelScope, so it is tied to this ViewModel's lifetime. The items
        // are read when the coroutine runs, not when the pager was clicked.
        viewModelScope.launch {
            // ページャ位置から続きを取得
            val model = this@BsTimelineFragmentViewModel
            // Notifications and search need their own fetchers. Search resends the current search
            // text with the pager. Every other type uses the generic feed fetcher.
            when (paneInfo.type) {
                PaneType.BS_NOTIFICATIONS ->
                    BlueskyNotificationFetcher(model).fetchAsync(data.pager, scrollPosType, uiState.value.items)
                PaneType.BS_SEARCH ->
                    BlueskySearchFetcher(model).fetchAsync(searchText.value, data.pager, scrollPosType, uiState.value.items)
                else ->
                    BlueskyFetcher(model).fetchAsync(data.pager, scrollPosType, uiState.value.items)
            }
        }
    }

    private fun onExecutePager(
        swipeRefreshing: Boolean,
        data: BsPagerListData,
    ) {
        val pagerType = data.pager.getGuessPagerType()
        val pagerIndex = uiState.value.items.indexOf(data)
        // If the pager row is no longer in the list, nothing is fetched.
        if (pagerIndex == -1) {
            logger.ww("not found")
            return
        }
        // 次が status の場合の必要なチェック
        val needToWaitForNextStatus =
            pagerType == PagerType.PreviousOrGap && isNextPositionStatus(pagerIndex, ListData.Type.BS_STATUS)
        // Waiting is needed only for a PreviousOrGap pager whose next row is a BS_STATUS. The
        // fetch starts only from the callback, once the scroll position is resolved.
        determineScrollPosType(
            needToWaitForNextStatus,
            pagerType,
            swipeRefreshing,
        ) { scrollPosTypeFixed: ScrollPosType ->
            logger.dd { "resolved scrollPosType[$scrollPosTypeFixed]" }
            onClickPagerWithScrollPos(data, scrollPosTypeFixed)
        }
    }

    companion object {

        private fun muteNotificationLogForPost(muteCount: Int, post: FeedDefsPostView): String {
            return "muted: [$muteCount], text[${post.headingText()}]"
        }

        private fun muteNotificationLogForUser(muteCount: Int, user: ActorDefsProfileView): String {
            return "muted: [$muteCount], user[${user.handle}]"
        }

        private fun muteStatusLog(muteCount: Int, status: FeedDefsFeedViewPost): String {
            return  "muted: [$muteCount], text[${status.headingText()}]"
        }

        private fun createListInfo(): ListInfoForBluesky {
            return ListInfoForBluesky()
        }

        private fun loadStatusWithAfterRecordsLog(
            loadTargetRecords: List<*>,
            bulkLoadIndexBase: Int,
            bulkLoadCount: Int,
        ): String {
            return "load target ids[${loadTargetRecords.size}], index-from[$bulkLoadIndexBase], bulkLoadCount[$bulkLoadCount]"
        }

        /**
         * Parses one notification JSON and stores it under did. loadCount is an IntRef so the
         * caller sees the running count.
         */
        private fun loadStatusWithAfterRecordsNotification(
            loadCount: Ref.IntRef,
            model: BsTimelineFragmentViewModel,
            did: String,
            json: String
        ) {
            // The counter is incremented before parsing, so a record whose parsing throws is still
            // counted.
            loadCount.element++
            val objectFactory = BlueskyObjectFactory(model.logger)
            val notification = objectFactory.createNotification(json)
            BlueskyDBCache.sBsNotificationCache.f(did, notification)
        }

        private fun loadStatusWithAfterRecordsStatus(
            loadCount: Ref.IntRef,
            model: BsTimelineFragmentViewModel,
            did: String,
            json: String
        ) {
            // The counter is incremented before parsing, so a record whose parsing throws is still
            // counted.
            loadCount.element++
            val objectFactory = BlueskyObjectFactory(model.logger)
            val status = objectFactory.createStatus(json)
            BlueskyDBCache.sBsKeyToStatusCache.f(did, status)
        }

        private fun createMuteChecker(model: BsTimelineFragmentViewModel): BsMuteChecker {
            return BsMuteChecker(model.logger)
        }

        private fun createPostsInNotificationQueueFetcher(model: BsTimelineFragmentViewModel): PostsInNotificationQueueFetcher {
            return PostsInNotificationQueueFetcher(model)
        }
    }
}
