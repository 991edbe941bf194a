/*
 * Holds the Bluesky timeline screen's UI state and turns each gesture on the timeline list into an
 * Effect or a background task. The screen calls a ScreenListener. ScreenListenerImpl forwards most
 * gestures as Effect objects through viewModel.dispatch and hands pager rows to onExecutePager. It
 * launches coroutine tasks in viewModelScope for screen-name taps, zoom end, the search button and
 * search-text changes. Zoom gestures replace the zoomState inside the UiState held by _uiState,
 * and UiState exposes those zoom values itself by delegating ZoomState to that field.
 */
package com.fennoria.pf_bsky.timeline

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.toUserBasic
import com.fennoria.core_bsky.toUserWrap
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.SearchGuideItem
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.pf_core.lazy_column.DefaultZoomState
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_core.lazy_column.ZoomState
import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalViewExternal
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView
import work.socialhub.kbsky.model.app.bsky.labeler.LabelerViewDetailed
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

class BsTimelineViewModel : LazyColumnViewModel() {

    /**
     * Immutable snapshot of what the timeline renders. Every field has a default, so UiState() is
     * a valid empty screen. Because ZoomState is delegated to the private zoomState, readers get
     * zoom values straight from the state. Changing zoom means copying the whole state with a new
     * zoomState, which leaves items, labeler data and config untouched.
     */
    data class UiState(
        val items: List<ListData> = listOf(),
        val acceptLabelerDids: List<String> = listOf(),
        val labelerProfileMap: Map<String, ActorDefsProfileViewDetailed> = mapOf(),
        val serviceDidToLabelerViewDetailedMap: Map<String, LabelerViewDetailed> = mapOf(),
        val config: TPConfig.ComposeAwareConfig = TPConfig.ComposeAwareConfig(),
        private val zoomState: ZoomState = DefaultZoomState(),
    ) : ZoomState by zoomState

    /**
     * Holds only the view model reference and keeps no state of its own, so every callback acts on
     * the view model's current state and flows at the moment it runs.
     */
    class ScreenListenerImpl(private val viewModel: BsTimelineViewModel) : ScreenListener {
        // ロガー
        private val logger by lazy { viewModel.logger }

        /**
         * The tap position is forwarded unchanged inside the effect, together with the tapped
         * post.
         */
        override fun onClickStatus(status: FeedDefsFeedViewPost, position: Float) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.OnClickStatus(status, position))
        }

        override fun onLongClickStatus(status: FeedDefsFeedViewPost, position: Float) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.OnLongClickStatus(status, position))
        }

        /**
         * Opens the conversation of the quoted post; a long press on the reply button reaches the
         * same effect with status.post.
         */
        override fun onClickQuote(post: FeedDefsPostView) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.ShowConversation(post))
        }

        /**
         * The Boolean passed to onExecutePager is false for a tap and true for a long press; the
         * same pager data is passed either way.
         */
        override fun onClickPager(pagerListData: BsPagerListData) {
            logger.dd { "start" }
            viewModel.onExecutePager(false, pagerListData)
        }

        override fun onLongClickPager(pagerListData: BsPagerListData) {
            logger.dd { "start" }
            viewModel.onExecutePager(true, pagerListData)
        }

        override fun onClickLikeButton(item: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowLikeActionPresenter(item))
        }

        /**
         * A tap on the like button opens the like action, while a long press lists the users who
         * liked the post instead.
         */
        override fun onLongClickLikeButton(item: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowLikedUsers(item))
        }

        override fun onClickReplyButton(status: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowReplyActionPresenter(status))
        }

        override fun onLongClickReplyButton(status: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowConversation(status.post))
        }

        override fun onClickRepostButton(item: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowRepostActionPresenter(item))
        }

        /**
         * quoteCount is nullable and null counts as 0. For example, quoteCount 3 leads to the
         * select menu, while null or 0 goes straight to the reposted-users list.
         */
        override fun onLongClickRepostButton(item: FeedDefsFeedViewPost) {
            if ((item.post.quoteCount ?: 0) >= 1) {
                // 引用されている場合はリポストしたユーザ or 引用を選択させる
                viewModel.dispatch(Effect.ShowRepostedUsersOrQuotedPostsSelectMenu(item))
            } else {
                // 引用されていない場合はリポストしたユーザを表示
                viewModel.dispatch(Effect.ShowRepostedUsers(item))
            }
        }

        /**
         * A long press on a quote is accepted and ignored.
         */
        override fun onLongClickQuote(post: FeedDefsPostView) {}
        override fun onClickUserIcon(author: ActorDefsProfileViewBasic) {
            // The author is converted with toUserWrap and passed with the flag true to the user
            // timeline effect.
            viewModel.dispatch(Effect.ShowUserTimeline(author.toUserWrap, true))
        }

        /**
         * A tap and a long press both convert the user with toUserBasic but open different menus:
         * ShowUserContextMenu versus ShowUserContextMenu2.
         */
        override fun onClickUserItem(user: ActorDefsProfileView) {
            viewModel.dispatch(Effect.ShowUserContextMenu(user.toUserBasic))
        }

        override fun onLongClickUserItem(user: ActorDefsProfileView) {
            viewModel.dispatch(Effect.ShowUserContextMenu2(user.toUserBasic))
        }

        /**
         * Reads searchText.value at the moment of the tap, so the user search opens with whatever
         * text is currently entered.
         */
        override fun onClickUserSearchMoreButton() {
            viewModel.dispatch(Effect.ShowUserSearchActivity(viewModel.searchText.value))
        }

        override fun onClickTextLink(url: String) {
            viewModel.dispatch(Effect.OpenExternalBrowser(url))
        }

        override fun onLongClickTextLink(url: String) {
            viewModel.dispatch(Effect.ShowUrlSubMenu(url))
        }

        override fun onClickMedia(status: FeedDefsFeedViewPost, index: Int) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.ShowMediaActivity(status, index))
        }

        override fun onLongClickMedia(status: FeedDefsFeedViewPost, index: Int) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.ShowMediaContextMenu(status, index))
        }

        override fun onClickVideo(status: FeedDefsFeedViewPost) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.ShowVideoPlayer(status))
        }

        override fun onLongClickVideo(status: FeedDefsFeedViewPost) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.ShowVideoContextMenu(status))
        }

        override fun onLongClickLinkArea(external: EmbedExternalViewExternal) {
            viewModel.dispatch(Effect.ShowLinkAreaSubMenu(external))
        }

        /**
         * Prefixes "#", so the tag "kotlin" opens a search for "#kotlin".
         */
        override fun onClickHashTag(tag: String) {
            viewModel.dispatch(Effect.ShowSearchActivity("#$tag"))
        }

        override fun onLongClickHashTag(tag: String, status: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowHashtagSubMenu(tag, status))
        }

        /**
         * The task runs in viewModelScope, so this callback returns before the task completes, and
         * the task ends with the view model's scope.
         */
        override fun onClickScreenName(did: String) {
            viewModel.viewModelScope.launch {
                onClickScreenNameTask(viewModel, did)
            }
        }

        /**
         * The delegate hands back the new ZoomState, and the lambda stores it by copying UiState
         * so that all other fields are kept.
         */
        override fun onStartZooming() {
            // ズーム開始
            viewModel.zoomingDelegate.onStartZooming { newZoomState ->
                viewModel._uiState.update {
                    it.copy(zoomState = newZoomState)
                }
            }
        }

        override fun onZooming(scale: Float) {
            // ズーム中
            viewModel.zoomingDelegate.onZooming(scale) { newZoomState ->
                viewModel._uiState.update {
                    it.copy(zoomState = newZoomState)
                }
            }
        }

        /**
         * The state is switched to its ended zoom form before the task is launched, because update
         * finishes synchronously first and the task therefore starts after it.
         */
        override fun onEndZooming() {
            // ズーム終了
            viewModel._uiState.update {
                // Uses the ZoomState companion as receiver so its toEnd extension can be applied
                // to the current state, which is itself a ZoomState.
                it.copy(zoomState = with(ZoomState) { it.toEnd() })
            }

            viewModel.viewModelScope.launch {
                onEndZoomingTask(viewModel)
            }
        }

        override fun onClickSearchButton(query: String) {
            viewModel.viewModelScope.launch {
                onClickSearchButtonTask(viewModel, query)
            }
        }

        override fun onSearchTextChanged(query: String) {
            // Only BS_SEARCH and BS_SEARCH_USER panes react. Every change launches a new
            // coroutine, and earlier ones are not cancelled here.
            when (viewModel.paneInfo.type) {
                PaneType.BS_SEARCH -> {
                    viewModel.viewModelScope.launch {
                        onSearchTextChangedTask(viewModel, query)
                    }
                }

                PaneType.BS_SEARCH_USER -> {
                    viewModel.viewModelScope.launch {
                        onSearchTextChangedUserTask(viewModel, query)
                    }
                }

                else -> {
                    // do nothing
                }
            }
        }

        /**
         * The tapped label is matched to a guide item by resId, and find takes the first match. If
         * no item has that resId, nothing is appended.
         */
        override fun onClickSimpleLabel(listData: SimpleLabelListData) {
            // 使い方メッセージをくっつける
            viewModel.searchGuideItems.find { it.resId == listData.resId }?.let {
                viewModel.appendSearchGuideText(it)
            }
        }

        override fun onClickList(list: GraphDefsListView) {
            viewModel.dispatch(Effect.ShowList(list))
        }

        /**
         * A tap and a long press on a notification open the same context menu.
         */
        override fun onClickNotification(item: NotificationListNotificationsNotification) {
            viewModel.dispatch(Effect.ShowNotificationContextMenu(item))
        }

        override fun onLongClickNotification(item: NotificationListNotificationsNotification) {
            viewModel.dispatch(Effect.ShowNotificationContextMenu(item))
        }

        override fun onClickFeed(feed: BsFeed) {
            viewModel.dispatch(Effect.ShowFeed(feed))
        }

        /**
         * A tap here toggles the feed's pinned state and does not open the feed.
         */
        override fun onClickFeedPinned(feed: BsFeed) {
            viewModel.dispatch(Effect.ToggleFeedPinned(feed))
        }
    }

    /**
     * Callbacks the timeline UI invokes for every gesture. Implementations decide between
     * dispatching an Effect, calling onExecutePager and launching a task.
     */
    interface ScreenListener {
        fun onClickStatus(status: FeedDefsFeedViewPost, position: Float)
        fun onLongClickStatus(status: FeedDefsFeedViewPost, position: Float)
        fun onClickQuote(post: FeedDefsPostView)
        fun onLongClickQuote(post: FeedDefsPostView)
        fun onClickPager(pagerListData: BsPagerListData)
        fun onLongClickPager(pagerListData: BsPagerListData)
        fun onClickLikeButton(item: FeedDefsFeedViewPost)
        fun onLongClickLikeButton(item: FeedDefsFeedViewPost)
        fun onClickReplyButton(status: FeedDefsFeedViewPost)
        fun onLongClickReplyButton(status: FeedDefsFeedViewPost)
        fun onClickRepostButton(item: FeedDefsFeedViewPost)
        fun onLongClickRepostButton(item: FeedDefsFeedViewPost)
        fun onClickUserIcon(author: ActorDefsProfileViewBasic)
        fun onClickUserItem(user: ActorDefsProfileView)
        fun onLongClickUserItem(user: ActorDefsProfileView)
        fun onClickUserSearchMoreButton()
        fun onClickTextLink(url: String)
        fun onLongClickTextLink(url: String)
        fun onClickMedia(status: FeedDefsFeedViewPost, index: Int)
        fun onLongClickMedia(status: FeedDefsFeedViewPost, index: Int)
        fun onClickVideo(status: FeedDefsFeedViewPost)
        fun onLongClickVideo(status: FeedDefsFeedViewPost)
        fun onLongClickLinkArea(external: EmbedExternalViewExternal)
        fun onClickHashTag(tag: String)
        fun onLongClickHashTag(tag: String, status: FeedDefsFeedViewPost)
        fun onClickScreenName(did: String)
        fun onStartZooming()
        fun onZooming(scale: Float)
        fun onEndZooming()
        fun onClickSearchButton(query: String)
        fun onSearchTextChanged(query: String)
        fun onClickSimpleLabel(listData: SimpleLabelListData)
        fun onClickList(list: GraphDefsListView)
        fun onClickNotification(item: NotificationListNotificationsNotification)
        fun onLongClickNotification(item: NotificationListNotificationsNotification)
        fun onClickFeed(feed: BsFeed)
        fun onClickFeedPinned(feed: BsFeed)
    }

    /**
     * Mutable backing flow, written only by this class and its nested ScreenListenerImpl. Writes
     * go through update, so each change is an atomic copy of the previous state.
     */
    private val _uiState = MutableStateFlow(UiState())

    /**
     * Guide entries looked up by resId when a simple label is tapped; the matching entry's text is
     * appended through appendSearchGuideText.
     */
    private val searchGuideItems: List<SearchGuideItem>
}
