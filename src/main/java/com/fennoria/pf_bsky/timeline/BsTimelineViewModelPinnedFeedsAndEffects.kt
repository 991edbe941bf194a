/*
 * Holds the Bluesky timeline pane's list state as a StateFlow and defines the UI events the pane
 * can raise. Screens read uiState, and the only change shown copies UiState inside
 * _uiState.update, so collectors see a complete new snapshot each time. updatePinnedFeeds reads
 * the deck asynchronously and publishes the feed URIs of its feed panes, while deleteItem drops
 * notification rows by cid. Scroll reports always go to the base class, and for the home timeline
 * with a hide-repost mode other than Show they go there a second time inside viewModelScope.
 */
package com.fennoria.pf_bsky.timeline

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneParam
import com.fennoria.domain.PaneType
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalViewExternal
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

class BsTimelineViewModel : LazyColumnViewModel() {

    /**
     * Immutable snapshot that implements ZoomState; the defaults give an empty list at normal
     * zoom, scrolled to the top.
     */
    data class UiState(
        override val items: List<ListData> = listOf(),
        override val zoomLevel: Int = ZoomLevel.LEVEL_1_NORMAL,
        override val firstVisibleItemScrollOffset: Int = 0,
        override val firstVisibleItemIndex: Int = 0,
        override val innerListUpdateFlag: Boolean = true,
        override val screenUpdateFlag: Boolean = true,
        override val unloadedTopItemsHexColor: String? = null,
    ) : ZoomState

    private val _uiState = MutableStateFlow(UiState())
    /**
     * Read-only view of _uiState, so only this class can replace the state.
     */
    override val uiState: StateFlow<UiState> = _uiState

    private val _pinnedFeedUris = kotlinx.coroutines.flow.MutableStateFlow<List<String>>(emptyList())
    val pinnedFeedUris: StateFlow<List<String>> = _pinnedFeedUris
    /**
     * Runs on viewModelScope, so the new list arrives after the call returns; each run replaces
     * the previous list rather than merging into it.
     */
    fun updatePinnedFeeds() {
        viewModelScope.launch {
            val deckValue = mainActivityViewModel.getDeckValue()
            // Only panes of type BS_FEED contribute; other panes map to null and mapNotNull drops
            // them, so a deck with a home pane and two feed panes yields two URIs in deck order.
            val pinnedFeedList = deckValue.mapNotNull {
                if (it.type == PaneType.BS_FEED) it.param.feedUri else null
            }
            logger.dd { "タブ一覧からフィードUriを収集: $pinnedFeedList" }
            _pinnedFeedUris.emit(pinnedFeedList)
        }
    }

    /**
     * The base update always runs first, whatever the pane type.
     */
    override fun updateScrollPositionFromScreen(screenUpdateIndex: Int, screenUpdateOffset: Int) {
        super.updateScrollPositionFromScreen(screenUpdateIndex, screenUpdateOffset)

        when (paneInfo.type) {
            PaneType.BS_HOME_TIMELINE -> {
                val param = paneInfo.param
                when (param.blueskyHideRepostMode) {
                    PaneParam.BlueskyHideRepostMode.Show -> {
                        // リポスト非表示なし(常にShow)ならオリジナルの処理のみ
                    }
                    else -> {
                        // In this case the base update runs a second time from a coroutine, so it
                        // happens after this method has returned.
                        viewModelScope.launch {
                            super.updateScrollPositionFromScreen(screenUpdateIndex, screenUpdateOffset)
                        }
                    }
                }
            }
            else -> {
            }
        }
    }

    enum class CheckReadRepostResult {
        Show,
        Fold,
        Hide
    }

    /**
     * Events the timeline passes to its screen; each one carries the post, URL, feed, list or link
     * data that its action needs.
     */
    sealed class Effect {

        data class OnClickStatus(val status: FeedDefsFeedViewPost, val xRatio: Float) : Effect()

        data class OnLongClickStatus(val status: FeedDefsFeedViewPost, val xRatio: Float) : Effect()

        data class ShowLikedUsers(val status: FeedDefsFeedViewPost) : Effect()

        data class ShowLikeActionPresenter(val status: FeedDefsFeedViewPost) : Effect()

        data class ShowConversation(val post: FeedDefsPostView) : Effect()

        data class OpenExternalBrowser(val url: String) : Effect()

        // サブメニュー表示
        data class ShowHashtagSubMenu(
            val tag: String,
            val status: FeedDefsFeedViewPost,
        ) : Effect()

        data class ShowMediaActivity(
            val status: FeedDefsFeedViewPost,
            val index: Int
        ) : Effect()

        data class ShowFeed(val feed: BsFeed) : Effect()

        data class ShowList(val list: GraphDefsListView) : Effect()

        data class ShowLinkAreaSubMenu(
            val external: EmbedExternalViewExternal
        ) : Effect()
    }

    /**
     * Matches on cid, so every BsNotificationItem with that cid is removed and other item types
     * are never touched; for items with cids a, b, a, deleting a leaves only b.
     */
    fun deleteItem(notification: NotificationListNotificationsNotification) {
        val newList = uiState.value.items.toMutableList()
        val removeIfResult = newList.removeIf {
            (it as? BsNotificationItem)?.body?.let { notification2 ->
                notification2.cid == notification.cid
            } ?: false
        }
        logger.dd { "アイテム削除 removeIfResult: $removeIfResult" }
        // State is replaced only when something was removed, so a miss emits nothing and the list
        // is not redrawn.
        if (removeIfResult) {
            _uiState.update { it.copy(items = newList) }
        }
    }
}
