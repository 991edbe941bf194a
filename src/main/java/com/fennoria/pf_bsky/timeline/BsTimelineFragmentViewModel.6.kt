package com.fennoria.pf_bsky.timeline

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.getToUserBasic
import com.fennoria.core_bsky.getToUserWrap
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.PaneParam
import com.fennoria.domain.PaneType
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_core.lazy_column.ZoomState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalViewExternal
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

/**
 * View model for Bluesky timeline panes. It holds the list and zoom state as a StateFlow, and
 * turns screen events into Effect values or coroutine work.
 */
@HiltViewModel
class BsTimelineFragmentViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    tabAvatarIconExecutePagerUseCase: TabAvatarIconExecutePagerUseCaseInterface
) : LazyColumnViewModel(
    savedStateHandle = savedStateHandle,
    tabAvatarIconExecutePagerUseCase = tabAvatarIconExecutePagerUseCase
) {
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // UI status
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    data class UiState(
        override val keywordFiltered: Boolean,
        override val items: List<ListData>,
        override val zoomState: ZoomState,
    ) : ZoomState

    private val _uiState: MutableStateFlow<UiState> = MutableStateFlow(
        UiState(
            false,
            emptyList(),
            zoomState = ZoomState()
        )
    )
    /**
     * Exposed read-only so that only this class and its nested listener can change the list or the
     * zoom state.
     */
    val uiState: StateFlow<UiState> get() = _uiState

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Search Guide
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    data class SearchGuideItem(
        val resId: Int,
        val insertText: String,
        val baseText: String? = null,
    )

    /**
     * onClickSimpleLabel looks these up by resId, so each resId must appear only once. If two
     * entries share one, find() returns the first.
     */
    private val searchGuideItems = listOf(
        SearchGuideItem(R.string.bluesky_search_help_hashtag, "#"),
        SearchGuideItem(R.string.bluesky_search_help_from_user, "from:", "#"),
        SearchGuideItem(R.string.bluesky_search_help_mentions, "mentions:", "#"),
        SearchGuideItem(R.string.bluesky_search_help_language, "lang:", "#"),
    )

    /**
     * Appends a search guide token to the shared search text. The emit runs in viewModelScope
     * because emit is a suspend call.
     */
    private fun appendSearchGuideText(item: SearchGuideItem) {
        val searchText = getActivityToolsDeprecated().searchText
        /**
         * When no search text has been entered yet, it is treated as an empty string.
         */
        val baseText = searchText.value ?: ""
        val insertText = item.baseText?.let { baseText + it } ?: item.insertText
        val text = baseText + "$" + insertText
        viewModelScope.launch {
            searchText.emit(text)
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Pinned feed
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private val _pinnedFeedUris = MutableStateFlow<List<String>>(emptyList())
    val pinnedFeedUris: StateFlow<List<String>> get() = _pinnedFeedUris
    /**
     * Collects the feed URIs of every BS_FEED pane in the deck, in deck order. Panes with a null
     * feedUri are dropped, and duplicates are kept.
     */
    fun updatePinnedFeeds() {
        viewModelScope.launch {
            val feedUris = getMainActivityViewModel().deckValue
                .filter { it.type == PaneType.BS_FEED }
                .mapNotNull { it.param.feedUri }
                .toList()

            logger.dd { "タブ一覧からフィードUriを収集: $feedUris" }
            // StateFlow skips a list equal to the current one, so calling this repeatedly without
            // deck changes does not notify collectors.
            _pinnedFeedUris.emit(feedUris)
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // for TabInfo
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    override fun updateScrollPositionFromScreen(position: Int, offset: Int) {
        // The base class records the position for every pane type. Only the repost-filter
        // notification below is limited to the home timeline.
        super.updateScrollPositionFromScreen(position, offset)
        // Repost filtering applies only to the home timeline, so other pane types stop here.
        if (paneInfo.type != PaneType.BS_HOME_TIMELINE) return

        // repost hiding is not enabled
        if (paneInfo.param.blueskyHideRepostMode == PaneParam.BlueskyHideRepostMode.Show) return

        viewModelScope.launch {
            // The notification fires only when the position check reports a change. Plain
            // scrolling does not trigger it.
            if (updateScrollPositionFromScreen1(position, offset)) {
                notifyScrollPositionAboutHomeTimelineFilteringChanged()
            }
        }
    }

    enum class CheckReadRepostResult {
        Show,
        Fold,
        Hide,
    }

    /**
     * Removes every notification whose cid matches the given one. Items that are not
     * ListDataNotification never match.
     */
    fun deleteItem(notification: NotificationListNotificationsNotification) {
        // Works on a copy so that the current state list is not mutated in place.
        val list = uiState.value.items.toMutableList()
        val removeIf = list.removeIf { data ->
            (data as? ListDataNotification)?.item?.cid == notification.cid
        }
        logger.dd { "deleted:$removeIf" }
        // The state is replaced only when something was actually removed. An unknown cid leaves
        // uiState unchanged.
        if (removeIf) {
            _uiState.update {
                it.copy(items = list)
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // interface ViewModel -> Timeline
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    sealed class Effect {
        data class ShowSearchActivity(val text: String) : Effect()
        data class ShowUserSearchActivity(val text: String) : Effect()

        // menu
        data class ShowHashtagSubMenu(val tag: String, val status: FeedDefsFeedViewPost) : Effect()
        data class ShowLinkAreaSubMenu(val link: EmbedExternalViewExternal) : Effect()
        data class ShowLikedUsers(val item: FeedDefsFeedViewPost) : Effect()
        data class ShowList(val list: GraphDefsListView) : Effect()
        data class ShowMediaActivity(val status: FeedDefsFeedViewPost, val mediaIndex: Int) : Effect()
        data class ShowMediaContextMenu(val status: FeedDefsFeedViewPost, val mediaIndex: Int) : Effect()
        data class ShowNotificationContextMenu(val item: NotificationListNotificationsNotification) : Effect()
        data class ShowReplyActionPresenter(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowRepostActionPresenter(val item: FeedDefsFeedViewPost) : Effect()
        data class ShowLikeActionPresenter(val item: FeedDefsFeedViewPost) : Effect()
        /**
         * These two are plain classes, not data classes. Two instances for the same item are
         * therefore never equal, unlike the other effects.
         */
        class ShowRepostedUsers(val item: FeedDefsFeedViewPost) : Effect()
        class ShowRepostedUsersOrQuotedPostsSelectMenu(val item: FeedDefsFeedViewPost) : Effect()
        data class ShowConversation(val postView: FeedDefsPostView) : Effect()
        data class ShowUrlSubMenu(val url: String) : Effect()
        data class ShowUserContextMenu(val user: JAtProtoActorDefsProfile) : Effect()
        data class ShowUserContextMenu2(val user: JAtProtoActorDefsProfile) : Effect()
        data class OpenExternalBrowser(val url: String) : Effect()
        data class ShowUserTimeline(val wrap: ToUserWrap, val finishMyself: Boolean) : Effect()
        data class ShowVideoContextMenu(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowVideoPlayer(val status: FeedDefsFeedViewPost) : Effect()

        data class ShowFeed(val feed: BsFeed) : Effect()
        data class ToggleFeedPinned(val feed: BsFeed) : Effect()

        data class OnLongClickStatus(val status: FeedDefsFeedViewPost, val xRatio: Float) : Effect()
        data class OnClickStatus(val status: FeedDefsFeedViewPost, val xRatio: Float) : Effect()
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // interface Timeline -> ViewModel
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    interface BsTimelineFragmentScreenListener {
        fun onClickSearchButton(query: String)
        fun onClickUserSearchMoreButton()
        fun onSearchTextChanged(query: String)
        fun onClickStatus(status: FeedDefsFeedViewPost, xRatio: Float)
        fun onLongClickStatus(status: FeedDefsFeedViewPost, xRatio: Float)
        fun onClickFeed(feed: BsFeed)
        fun onClickFeedPinned(feed: BsFeed)
        fun onClickHashTag(tag: String)
        fun onLongClickHashTag(tag: String, status: FeedDefsFeedViewPost)
        fun onClickLikeButton(item: FeedDefsFeedViewPost)
        fun onLongClickLikeButton(item: FeedDefsFeedViewPost)
        fun onClickList(list: GraphDefsListView)
        fun onClickMedia(status: FeedDefsFeedViewPost, mediaIndex: Int)
        fun onLongClickMedia(status: FeedDefsFeedViewPost, mediaIndex: Int)
        fun onClickNotification(item: NotificationListNotificationsNotification)
        fun onLongClickNotification(item: NotificationListNotificationsNotification)
        fun onClickPager(pagerListData: BsPagerListData)
        fun onLongClickPager(pagerListData: BsPagerListData)
        fun onClickQuote(post: FeedDefsPostView)
        fun onLongClickQuote(post: FeedDefsPostView)
        fun onClickReplyButton(status: FeedDefsFeedViewPost)
        fun onLongClickReplyButton(status: FeedDefsFeedViewPost)
        fun onClickRepostButton(item: FeedDefsFeedViewPost)
        fun onLongClickRepostButton(item: FeedDefsFeedViewPost)
        fun onClickScreenName(did: String)
        fun onClickSimpleLabel(listData: SimpleLabelListData)
        fun onClickTextLink(url: String)
        fun onLongClickTextLink(url: String)
        fun onClickUserIcon(author: ActorDefsProfileViewBasic)
        fun onClickUserItem(user: ActorDefsProfileView)
        fun onLongClickUserItem(user: ActorDefsProfileView)
        fun onClickVideo(status: FeedDefsFeedViewPost)
        fun onLongClickVideo(status: FeedDefsFeedViewPost)
        fun onLongClickLinkArea(external: EmbedExternalViewExternal)
        fun onStartZooming()
        fun onZooming(scale: Float)
        fun onEndZooming()
    }

    /**
     * Bridges screen callbacks to the view model. Most callbacks map one-to-one to an Effect, and
     * suspend work is launched in viewModelScope.
     */
    class BsTimelineFragmentScreenListenerImpl(private val viewModel: BsTimelineFragmentViewModel) :
        BsTimelineFragmentScreenListener {

        /**
         * Lazy, so the view model's logger is read only on first use.
         */
        private val logger: MyLogger by lazy { viewModel.logger }

        override fun onClickSearchButton(query: String) {
            viewModel.viewModelScope.launch {
                viewModel.onClickSearchButton1(query)
            }
        }

        override fun onClickUserSearchMoreButton() {
            viewModel.dispatch(Effect.ShowUserSearchActivity(viewModel.searchText.value))
        }

        /**
         * Only search and user-search panes react to typing. Every other pane type ignores text
         * changes.
         */
        override fun onSearchTextChanged(query: String) {
            when (viewModel.paneInfo.type) {
                PaneType.BS_SEARCH -> {
                    viewModel.viewModelScope.launch {
                        viewModel.onSearchTextChanged1(query)
                    }
                }

                PaneType.BS_SEARCH_USER -> {
                    viewModel.viewModelScope.launch {
                        viewModel.onSearchTextChanged2(query)
                    }
                }

                else -> Unit
            }
        }

        override fun onClickStatus(status: FeedDefsFeedViewPost, xRatio: Float) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.OnClickStatus(status, xRatio))
        }

        override fun onLongClickStatus(status: FeedDefsFeedViewPost, xRatio: Float) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.OnLongClickStatus(status, xRatio))
        }

        override fun onClickFeed(feed: BsFeed) {
            viewModel.dispatch(Effect.ShowFeed(feed))
        }

        override fun onClickFeedPinned(feed: BsFeed) {
            viewModel.dispatch(Effect.ToggleFeedPinned(feed))
        }

        override fun onClickHashTag(tag: String) {
            // The tag arrives without its hash sign. For example, "kotlin" opens a search for
            // "#kotlin".
            viewModel.dispatch(Effect.ShowSearchActivity("#$tag"))
        }

        override fun onLongClickHashTag(tag: String, status: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowHashtagSubMenu(tag, status))
        }

        override fun onClickLikeButton(item: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowLikeActionPresenter(item))
        }

        override fun onLongClickLikeButton(item: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowLikedUsers(item))
        }

        override fun onClickList(list: GraphDefsListView) {
            viewModel.dispatch(Effect.ShowList(list))
        }

        override fun onClickMedia(status: FeedDefsFeedViewPost, mediaIndex: Int) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.ShowMediaActivity(status, mediaIndex))
        }

        override fun onLongClickMedia(status: FeedDefsFeedViewPost, mediaIndex: Int) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.ShowMediaContextMenu(status, mediaIndex))
        }

        /**
         * A tap and a long press on a notification both open the same context menu.
         */
        override fun onClickNotification(item: NotificationListNotificationsNotification) {
            viewModel.dispatch(Effect.ShowNotificationContextMenu(item))
        }

        override fun onLongClickNotification(item: NotificationListNotificationsNotification) {
            viewModel.dispatch(Effect.ShowNotificationContextMenu(item))
        }

        override fun onClickPager(pagerListData: BsPagerListData) {
            logger.dd { "start" }
            // The boolean tells onExecutePager whether the pager was long-pressed: false here,
            // true in onLongClickPager.
            viewModel.onExecutePager(false, pagerListData)
        }

        override fun onLongClickPager(pagerListData: BsPagerListData) {
            logger.dd { "start" }
            viewModel.onExecutePager(true, pagerListData)
        }

        override fun onClickQuote(post: FeedDefsPostView) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.ShowConversation(post))
        }

        override fun onLongClickQuote(post: FeedDefsPostView) {
            // ignore
        }

        override fun onClickReplyButton(status: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowReplyActionPresenter(status))
        }

        override fun onLongClickReplyButton(status: FeedDefsFeedViewPost) {
            // A long press on reply opens the conversation of the inner post instead of the reply
            // composer.
            viewModel.dispatch(Effect.ShowConversation(status.post))
        }

        override fun onClickRepostButton(item: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowRepostActionPresenter(item))
        }

        override fun onLongClickRepostButton(item: FeedDefsFeedViewPost) {
            // A missing quoteCount counts as zero. The select menu appears only when at least one
            // quote exists; otherwise the reposters list opens directly.
            if ((item.post.quoteCount ?: 0) >= 1) {
                viewModel.dispatch(Effect.ShowRepostedUsersOrQuotedPostsSelectMenu(item))
            } else {
                viewModel.dispatch(Effect.ShowRepostedUsers(item))
            }
        }

        override fun onClickScreenName(did: String) {
            viewModel.viewModelScope.launch {
                viewModel.onClickScreenName1(did)
            }
        }

        override fun onClickSimpleLabel(listData: SimpleLabelListData) {
            // Only labels whose resId is listed in searchGuideItems do anything. Other simple
            // labels are ignored.
            viewModel.searchGuideItems
                .find { it.resId == listData.resId }
                ?.let { viewModel.appendSearchGuideText(it) }
        }

        override fun onClickTextLink(url: String) {
            viewModel.dispatch(Effect.OpenExternalBrowser(url))
        }

        override fun onLongClickTextLink(url: String) {
            viewModel.dispatch(Effect.ShowUrlSubMenu(url))
        }

        override fun onClickUserIcon(author: ActorDefsProfileViewBasic) {
            // true asks the user timeline screen to finish the current one when it opens.
            viewModel.dispatch(Effect.ShowUserTimeline(author.getToUserWrap(), true))
        }

        override fun onClickUserItem(user: ActorDefsProfileView) {
            viewModel.dispatch(Effect.ShowUserContextMenu(user.getToUserBasic()))
        }

        override fun onLongClickUserItem(user: ActorDefsProfileView) {
            viewModel.dispatch(Effect.ShowUserContextMenu2(user.getToUserBasic()))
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

        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Zooming

        override fun onStartZooming() {
            // The delegate reports each new zoom state through the callback, which copies it into
            // uiState so the screen recomposes.
            viewModel.zoomingDelegate.onStartZooming { zoomState ->
                viewModel._uiState.update {
                    it.copy(zoomState = zoomState)
                }
            }
        }

        override fun onZooming(scale: Float) {
            // UI更新用
            viewModel.zoomingDelegate.onZooming(scale) { zoomState ->
                viewModel._uiState.update {
                    it.copy(zoomState = zoomState)
                }
            }
        }

        override fun onEndZooming() {
            // The zoom state is reset synchronously before the launch, so the screen leaves zoom
            // mode even before onEndZooming1 completes.
            viewModel._uiState.update {
                it.copy(zoomState = ZoomState.toEnd(it))
            }
            viewModel.viewModelScope.launch {
                viewModel.onEndZooming1()
            }
        }
    }

}
