/*
 * Draws a Bluesky pane as a Compose screen. BsTimelineScreen reads the view model's state flows
 * and shows a search area for search panes. Below it sits a pull-to-refresh list that sends each
 * item to a renderer chosen by its list-data subtype. The render helpers turn taps and long
 * presses into calls on the view model's listener, with a haptic pulse on long presses. A shared
 * LazyListState carries the scroll position both ways between the list and the view model. The
 * file also builds follow-relationship marks and an AnnotatedString whose tagged ranges mark the
 * links, hashtags and mentions in post text.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentRecomposeScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_bsky.BsFeedListData
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.BsNotificationReasonType
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.BsUserListData
import com.fennoria.core_bsky.reasonType
import com.fennoria.core_bsky.toBsPost
import com.fennoria.core_bsky.toUniversalCard
import com.fennoria.core_bsky.toUserBasic
import com.fennoria.core_bsky.util.ByteStringCounter
import com.fennoria.core_compose.ScrollBar
import com.fennoria.core_compose.SearchArea
import com.fennoria.core_compose.TPComposeCollectListEvent
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.UniversalCardArea
import com.fennoria.core_compose.pullrefresh.PullRefreshBox
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.pf_bsky.timeline.compose.FeedItem
import com.fennoria.pf_bsky.timeline.compose.FunctionButtonItem
import com.fennoria.pf_bsky.timeline.compose.NotificationItem
import com.fennoria.pf_bsky.timeline.compose.PagerItem
import com.fennoria.pf_bsky.timeline.compose.PostItem
import com.fennoria.pf_bsky.timeline.compose.RepostFoldedLine
import com.fennoria.pf_bsky.timeline.compose.SimpleLabelItem
import com.fennoria.pf_bsky.timeline.compose.UserItem
import com.fennoria.pf_core.lazy_column.ZoomingIndicator
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalViewExternal
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacet
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacetLink
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacetMention
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacetTag

/**
 * Tag names that createAnnotatedStringOfFacets attaches to annotated ranges. Any code that reads
 * those ranges back from the AnnotatedString must query with these same strings.
 */
const val HASHTAG_TAG = "hashtagTag"
const val LINK_TAG = "linkTag"

const val MENTION_TAG = "mentionTag"

/**
 * Top-level screen for one Bluesky pane. It reads all UI data from the view model's flows and
 * sends every user action to viewModel.listener. It never changes the list itself; list changes
 * reach it only as new uiState emissions.
 */
@Composable
fun BsTimelineScreen(modifier: Modifier = Modifier, viewModel: BsTimelineViewModel) {
    // Reading redrawCount here makes the whole screen recompose on every new count the view model
    // emits, even when uiState itself has not changed. Until the first emission the value is 0.
    val redrawCount by viewModel.redrawCount.collectAsState(0)
    MyLog.dd("redrawCount[$redrawCount]")
    LaunchedEffect(redrawCount) {

    }
    // Remembered across recompositions and shared by the LazyColumn, the ScrollBar and the four
    // event collectors at the end. All of them therefore see and move the same scroll position.
    val listState = rememberLazyListState()

    // Each new UiState emission recomposes the screen. items is the list snapshot that the
    // LazyColumn below is built from.
    val uiState by viewModel.uiState.collectAsState()
    val items = uiState.items
    // Read once per composition and passed down to the item renderers, so every row in one pass
    // uses the same theme.
    val theme = Theme.currentTheme
    val listener = viewModel.listener
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val haptics = LocalHapticFeedback.current
    // Collected here so that a change in pinned feeds recomposes the FeedItem rows, which receive
    // the set of URIs.
    val pinnedFeedUris by viewModel.pinnedFeedUris.collectAsState()

    // Only logs in debug mode; it counts how many times this function body has recomposed.
    LogCompositions("function scope")
    // Stacks the optional search area above the refresh box. The box takes weight(1f), so the list
    // fills whatever height the search area leaves.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {

        // Logs separately from the function scope, so the log shows when the Column content
        // recomposes without the outer body doing so.
        LogCompositions("Column() content scope, redrawCount[$redrawCount]")

        // [TP 検索部品]
        if (viewModel.paneInfo.type == PaneType.BS_SEARCH || viewModel.paneInfo.type == PaneType.BS_SEARCH_USER) {
            // The search area exists only for the two search pane types. Other panes show the list
            // alone.
            val searchText = viewModel.searchText
            val openSearchAreaFirst = viewModel.isOpenSearchAreaFirst
            val requestFocusToSearchAreaEvent = viewModel.requestFocusToSearchAreaEvent
            // The search text, the open-first flag and the focus-request event all come from the
            // view model, so the area's state survives recomposition of this screen.
            SearchArea(
                searchText,
                null,
                openSearchAreaFirst,
                requestFocusToSearchAreaEvent,
                { text ->
                    println("onClickSearchButton: $text")
                    // Pressing the search button sends the current text to the listener.
                    listener.onClickSearchButton(text)
                },
                { text ->
                    println("onSearchTextChanged: $text")
                    // Called on every edit of the search text, not only when the search is
                    // submitted.
                    listener.onSearchTextChanged(text)
                },
            )
        }

        // Pull to Refresh
        PullRefreshBox(
            isRefreshing,
            { viewModel.refresh() },
            Modifier.weight(1f),
        ) {
            // This list receives the modifier passed to BsTimelineScreen, while the outer Column
            // uses a plain Modifier. A caller's modifier therefore styles the list only.
            LazyColumn(
                modifier = modifier.fillMaxSize(),
                state = listState,
            ) {
                // Each entry is added as its own lazy item keyed by data.key. The keys must be
                // unique within items, because LazyColumn rejects duplicate keys. Stable keys let
                // Compose keep row state and scroll position when entries are inserted above.
                // index is the position in uiState.items, and it is what the render helpers
                // receive as position.
                items.forEachIndexed { index, data ->
                    when (data) {
                        is BsStatusListData -> item(key = data.key) {
                            // Plain timeline posts have no original post and zero folded reposts,
                            // are always shown, and use the full layout rather than mini mode.
                            RenderPostItem(
                                data.post,
                                null,
                                uiState,
                                viewModel,
                                index,
                                haptics,
                                0,
                                BsTimelineViewModel.CheckReadRepostResult.Show,
                                false,
                            )
                        }

                        is BsUserListData -> item(key = data.key) {
                            // User rows get the theme and the list index for logging. Their colour
                            // label is worked out inside RenderUserItem.
                            RenderUserItem(data.user, theme, viewModel, index, haptics)
                        }

                        is BsNotificationListData -> item(key = data.key) {
                            // Notifications go through RenderNotificationItem, which picks either
                            // a post layout or a notification layout by reason type.
                            RenderNotificationItem(data.notification, theme, uiState, viewModel, index, haptics)
                        }

                        is BsFeedListData -> item(key = data.key) {
                            // Feed rows receive the pinned URIs so each row can tell whether its
                            // feed is pinned.
                            FeedItem(data, theme, pinnedFeedUris, listener)
                        }

                        is BsPagerListData -> item(key = data.key) {
                            // Pager rows are drawn by PagerItem, which reports taps to the
                            // listener.
                            PagerItem(data, theme, listener)
                        }

                        is SimpleLabelListData -> item(key = data.key) {
                            // Simple label rows only need the theme and the listener.
                            SimpleLabelItem(data, theme, listener)
                        }

                        is FunctionButtonListData -> item(key = data.key) {
                            // Function-button rows hand their taps straight to the listener.
                            FunctionButtonItem(data, theme, listener)
                        }

                        else -> {
                            // An unknown subtype is only logged and adds no lazy item, so it takes
                            // no row. Indices of later entries still count it, because index comes
                            // from the full items list.
                            MyLog.dd("invalid listData: at[$index], type[${data.type}]")
                        }
                    }
                }
            }

            // The indicator is drawn inside the refresh box over the list whenever uiState reports
            // zooming, and it shows uiState.zoomScale.
            if (uiState.zooming) {
                ZoomingIndicator(uiState.zoomScale)
            }

            // [TP ScrollBar]
            ScrollBar(Modifier, listState, false)
        }
    }

    // Pushes the list's current scroll position into the view model as the user scrolls.
    TPComposeCollectListEvent.ObserveLazyColumnPositionToViewModel(
        viewModel::updateScrollPositionFromScreen,
        listState,
    )
    // Applies the scroll positions the view model emits onto listState, for example to restore a
    // saved position.
    TPComposeCollectListEvent.CollectScrollPositionToScreen(
        viewModel.scrollPositionToScreen,
        listState,
    )
    // Moves listState when the view model emits a shift-up event.
    TPComposeCollectListEvent.CollectShiftUpLittleEvent(
        viewModel.shiftUpLittleEvent,
        listState,
    )
    // Moves listState when the view model emits a shift-down event.
    TPComposeCollectListEvent.CollectShiftDownLittleEvent(
        viewModel.shiftDownLittleEvent,
        listState,
    )
}

/**
 * Preview of a BS_SEARCH pane with no items, so it shows the search area above an empty list.
 */
@Composable
private fun BsPostScreenPreview() {
    TPComposeUtil.prepareCommonPreviewConfig()
    val viewModel = BsTimelineViewModel()
    // setPreviewData supplies the items and pane info that a live view model would otherwise load.
    viewModel.setPreviewData(emptyList(), PaneInfoImpl(PaneType.BS_SEARCH))
    BsTimelineScreen(viewModel = viewModel)
}

/**
 * Draws the card of an external link embed and reports taps as a URL. A long press passes the
 * whole external record to onLongClickLinkArea.
 */
@Composable
fun CardArea(
    linkView: EmbedExternalView,
    maxWidth: Float,
    theme: Theme,
    onClickLink: (url: String) -> Unit,
    onLongClickLinkArea: (externalView: EmbedExternalViewExternal) -> Unit
) {
    // If the embed is not an external link, the function returns before drawing anything, so the
    // card area takes no space.
    val external = linkView.asExternal?.external ?: return
    UniversalCardArea(
        external.toUniversalCard,
        maxWidth,
        theme,
        onClickLink,
        { onLongClickLinkArea(external) })
}

/**
 * Preview of a folded repost line. The remembered state starts folded, and the current font scale,
 * theme and a 24.dp size are passed in.
 */
@Composable
private fun RepostFoldedLinePreview() {
    TPComposeUtil.prepareCommonPreviewConfig()
    val theme = Theme.currentTheme

    val fontScale = FontSize.composeFontScale
    val isFolded = remember { mutableStateOf(true) }
    RepostFoldedLine(isFolded, fontScale, theme, 24.dp)
}

/**
 * Debug-only recomposition counter. Each call site remembers its own counter, logs the count with
 * the current recompose scope, then adds one.
 */
@Composable
private fun LogCompositions(msg: String) {
    if (TkConfig.debugMode) {
        // remember keeps the same counter object for this call site across recompositions, so
        // value grows by one each time this call recomposes. Changing value does not itself
        // trigger recomposition.
        val ref = remember { RecompositionCounter(0) }
        MyLog.d("BsTimelineFragmentScreen: $msg ${ref.value} $currentRecomposeScope")
        ref.value++
    }
}

/**
 * Replies and mentions are drawn as full posts in detail mode. Every other notification reason
 * uses NotificationItem. In that branch, requestPostByCid ignores the cid it receives and asks the
 * view model for the post by position in uiState.items.
 */
@Composable
private fun RenderNotificationItem(
    notification: NotificationListNotificationsNotification,
    theme: Theme,
    state: BsTimelineViewModel.UiState,
    model: BsTimelineViewModel,
    position: Int,
    haptic: HapticFeedback
) {
    // Reply/Mention は PostItem で表示する
    if (notification.reasonType == BsNotificationReasonType.Reply
        ||
        notification.reasonType == BsNotificationReasonType.Mention
    ) {
        // asFeedPost is null when the notification's record is not a feed post. In that case a
        // reply or mention renders nothing for this row.
        val asFeedPost = notification.record.asFeedPost
        if (asFeedPost != null) {
            // Wraps the record in a FeedDefsFeedViewPost so that PostItem can draw it. The
            // notification's uri, cid and author become the post's identity, so reply, repost and
            // like actions target the post that triggered the notification.
            val post = FeedDefsFeedViewPost().also {
                // toUserBasic turns the notification author into the basic user form that the post
                // builder takes.
                it.post = asFeedPost.toBsPost(
                    notification.uri,
                    notification.cid,
                    notification.author.toUserBasic,
                )
            }
            // A long press on this post is reported as a long press on the notification, not on a
            // status. Long presses on the reply, repost and like texts reach the same listener
            // methods as long presses on their buttons, without haptics. No link-area or zoom
            // callbacks are passed here.
            PostItem(
                post = post,
                uiState = state,
                originalPost = null,
                isDetail = true,
                numOfFoldedReposts = 0,
                accountId = model.accountIdWIN.accountId,
                instanceName = model.accountIdWIN.instanceName,
                checkReadRepostResult = BsTimelineViewModel.CheckReadRepostResult.Show,
                postItemMiniLayoutMode = false,
                listener = model.listener,
                onLongClickPostItem = { _ ->
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    MyLog.dd("onLongClick($position)")
                    model.listener.onLongClickNotification(notification)
                },
                onClickReplyButton = { status1 ->
                    MyLog.dd("onClickReply(${status1.post.cid})")
                    model.listener.onClickReplyButton(status1)
                },
                onLongClickReplyButton = { status1 ->
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    MyLog.dd("onLongClickReply(${status1.post.cid})")
                    model.listener.onLongClickReplyButton(status1)
                },
                onLongClickReplyText = { status1 ->
                    MyLog.dd("onClickReplyText(${status1.post.cid})")
                    model.listener.onLongClickReplyButton(status1)
                },
                onClickRtButton = { status1 ->
                    MyLog.dd("onClickRt(${status1.post.cid})")
                    model.listener.onClickRepostButton(status1)
                },
                onLongClickRtButton = { status1 ->
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    MyLog.dd("onLongClickRt(${status1.post.cid})")
                    model.listener.onLongClickRepostButton(status1)
                },
                onLongClickRtText = { status1 ->
                    MyLog.dd("onClickRtText(${status1.post.cid})")
                    model.listener.onLongClickRepostButton(status1)
                },
                onClickLikeButton = { status1 ->
                    MyLog.dd("onClickLike(${status1.post.cid})")
                    model.listener.onClickLikeButton(status1)
                },
                onLongClickLikeButton = { status1 ->
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    MyLog.dd("onLongClickLike(${status1.post.cid})")
                    model.listener.onLongClickLikeButton(status1)
                },
                onLongClickLikeText = { status1 ->
                    MyLog.dd("onClickLikeText(${status1.post.cid})")
                    model.listener.onLongClickLikeButton(status1)
                },
                onClickQuote = { feedPost ->
                    MyLog.dd("onClickQuote(${feedPost.cid}, ${feedPost.uri})")
                    model.listener.onClickQuote(feedPost)
                },
                onLongClickQuote = { feedPost ->
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    MyLog.dd("onLongClickQuote(${feedPost.cid}, ${feedPost.uri})")
                    model.listener.onLongClickQuote(feedPost)
                },
                onClickFeed = { feed ->
                    MyLog.dd("onClickFeed(${feed.feed.cid}, ${feed.feed.uri})")
                    model.listener.onClickFeed(feed)
                },
                onClickList = { list ->
                    MyLog.dd("onClickList(${list.cid}, ${list.uri})")
                    model.listener.onClickList(list)
                },
            )
        }
    } else {
        // その他の通知は NotificationItem で表示する
        NotificationItem(
            modifier = Modifier,
            notification = notification,
            theme = theme,
            instanceName = model.accountIdWIN.instanceName,
            onClickNotification = {
                MyLog.dd("onClick($position)")
                model.listener.onClickNotification(notification)
            },
            onLongClickNotification = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                MyLog.dd("onLongClick($position)")
                model.listener.onLongClickNotification(notification)
            },
            onClickUserIcon = { author ->
                MyLog.dd("onClickUserIcon(${author.handle})")
                model.listener.onClickUserIcon(author)
            },
            onClickQuote = { feedPost ->
                MyLog.dd("onClickQuote(${feedPost.cid}, ${feedPost.uri})")
                model.listener.onClickQuote(feedPost)
            },
            onLongClickQuote = { feedPost ->
                MyLog.dd("onLongClickQuote(${feedPost.cid}, ${feedPost.uri})")
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                model.listener.onLongClickQuote(feedPost)
            },
            requestPostByCid = { cid ->
                MyLog.dd("requestPostByCid: $cid (index=$position)")
                model.requestPostInNotification(position)
            },
        )
    }
}

/**
 * Adapts the many PostItem callbacks to listener calls for a timeline post. Long presses on the
 * whole post, the buttons, quotes and link areas first trigger a LongPress haptic. Long presses on
 * the reply, repost and like texts call the same listener methods as the buttons, without haptics.
 * The zoom callbacks are forwarded so the listener can update the zoom state that the screen reads
 * from uiState.
 */
@Composable
private fun RenderPostItem(
    post: FeedDefsFeedViewPost,
    originalPost: FeedDefsPostView?,
    state: BsTimelineViewModel.UiState,
    model: BsTimelineViewModel,
    position: Int,
    haptic: HapticFeedback,
    numOfFoldedReposts: Int,
    checkReadRepostResult: BsTimelineViewModel.CheckReadRepostResult,
    postItemMiniLayoutMode: Boolean
) {
    // isDetail is always false here; only notification replies and mentions use the detail layout.
    PostItem(
        post = post,
        uiState = state,
        originalPost = originalPost,
        isDetail = false,
        numOfFoldedReposts = numOfFoldedReposts,
        accountId = model.accountIdWIN.accountId,
        instanceName = model.accountIdWIN.instanceName,
        checkReadRepostResult = checkReadRepostResult,
        postItemMiniLayoutMode = postItemMiniLayoutMode,
        listener = model.listener,
        onLongClickPostItem = { x ->
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("onLongClick($position)")
            model.listener.onLongClickStatus(post, x)
        },
        onClickReplyButton = { status1 ->
            MyLog.dd("onClickReply(${status1.post.cid})")
            model.listener.onClickReplyButton(status1)
        },
        onLongClickReplyButton = { status1 ->
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("onLongClickReply(${status1.post.cid})")
            model.listener.onLongClickReplyButton(status1)
        },
        onLongClickReplyText = { status1 ->
            MyLog.dd("onClickReplyText(${status1.post.cid})")
            model.listener.onLongClickReplyButton(status1)
        },
        onClickRtButton = { status1 ->
            MyLog.dd("onClickRt(${status1.post.cid})")
            model.listener.onClickRepostButton(status1)
        },
        onLongClickRtButton = { status1 ->
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("onLongClickRt(${status1.post.cid})")
            model.listener.onLongClickRepostButton(status1)
        },
        onLongClickRtText = { status1 ->
            MyLog.dd("onClickRtText(${status1.post.cid})")
            model.listener.onLongClickRepostButton(status1)
        },
        onClickLikeButton = { status1 ->
            MyLog.dd("onClickLike(${status1.post.cid})")
            model.listener.onClickLikeButton(status1)
        },
        onLongClickLikeButton = { status1 ->
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("onLongClickLike(${status1.post.cid})")
            model.listener.onLongClickLikeButton(status1)
        },
        onLongClickLikeText = { status1 ->
            MyLog.dd("onClickLikeText(${status1.post.cid})")
            model.listener.onLongClickLikeButton(status1)
        },
        onClickQuote = { feedPost ->
            MyLog.dd("onClickQuote(${feedPost.cid}, ${feedPost.uri})")
            model.listener.onClickQuote(feedPost)
        },
        onLongClickQuote = { feedPost ->
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("onLongClickQuote(${feedPost.cid}, ${feedPost.uri})")
            model.listener.onLongClickQuote(feedPost)
        },
        onClickFeed = { feed ->
            MyLog.dd("onClickFeed(${feed.feed.cid}, ${feed.feed.uri})")
            model.listener.onClickFeed(feed)
        },
        onClickList = { list ->
            MyLog.dd("onClickList(${list.cid}, ${list.uri})")
            model.listener.onClickList(list)
        },
        onLongClickLinkArea = { external ->
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("onLongClickLinkArea($external)")
            model.listener.onLongClickLinkArea(external)
        },
        onStartZooming = { // ズーム開始
            MyLog.dd("onStartZooming()")
            model.listener.onStartZooming()
        },
        onZooming = { newScale -> // ズーム中の変更
            MyLog.dd("onZooming($newScale)")
            model.listener.onZooming(newScale)
        },
        onEndZooming = {
            MyLog.dd("onEndZooming()")
            model.listener.onEndZooming()
        },
    )
}

/**
 * Draws one user row. Tapping the row, long-pressing it and tapping the icon each go to a separate
 * listener method, and the long press also triggers a haptic pulse.
 */
@Composable
private fun RenderUserItem(
    bsAuthor: ActorDefsProfileView,
    theme: Theme,
    model: BsTimelineViewModel,
    position: Int,
    haptic: HapticFeedback
) {
    // The label colour is looked up by the account's instance name and the user's DID. The same
    // user can therefore carry different labels under different accounts.
    val labelColor = ColorLabel.getUserColor(
        model.accountIdWIN.instanceName,
        bsAuthor.did
    )
    UserItem(
        modifier = Modifier,
        bsAuthor = bsAuthor,
        labelColor = labelColor,
        theme = theme,
        onClick = {
            MyLog.dd("BsTimelineScreen: onClick($position)")
            model.listener.onClickUserItem(bsAuthor)
        },
        onLongClick = {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("BsTimelineScreen: onLongClick($position)")
            model.listener.onLongClickUserItem(bsAuthor)
        },
        onClickUserIcon = { author ->
            MyLog.dd("BsTimelineScreen: onClickUserIcon(${author.handle})")
            model.listener.onClickUserIcon(author)
        },
    )
}

/**
 * Picks the icon and description for the follow relationship shown in the viewer data. A non-null
 * following means the account follows this user, and a non-null followedBy means the user follows
 * back. For example, following set and followedBy null gives the following icon and "Following".
 * It returns null for a null receiver, for missing viewer data and when neither link exists.
 */
fun ActorDefsProfileViewBasic?.getMutualFollowMarkIconAndDescriptionPair(): Pair<IconWithColor, String>? {
    if (this == null) {
        return null
    }
    val follow = viewer?.following != null
    val follower = viewer?.followedBy != null
    return if (follow && follower) {
        Pair(TPIcons.mutualFollow, "Mutual Follow")
    } else if (follow) {
        Pair(TPIcons.following, "Following")
    } else if (follower) {
        Pair(TPIcons.followed, "Followed")
    } else {
        null
    }
}

/**
 * Builds a styled AnnotatedString of the post text in which every supported facet range carries a
 * string annotation and URL styling. Facet positions are UTF-8 byte offsets and must become string
 * indices before they can be used. In "é #tag", for example, the tag spans bytes 3 to 7, which are
 * string indices 2 to 6. A facet missing its index, byteStart, byteEnd or features makes the !!
 * throw a NullPointerException, and nothing is returned.
 */
fun createAnnotatedStringOfFacets(
    text: String?,
    facets: List<RichtextFacet>?,
    theme: Theme
): AnnotatedString {
    // Annotations are ranges over text already appended, so the full text goes in first and the
    // facets only add ranges on top.
    val builder = AnnotatedString.Builder()

    // 全体のテキストをベースとして追加
    val targetText = text ?: ""
    // A null text becomes an empty string, so the only range that passes the checks below is 0..0.
    builder.append(targetText)

    // Built once over targetText and shared by every facet to turn byte offsets into string
    // indices.
    val byteStringCounter = ByteStringCounter(targetText)
    // With no facets the result is the plain text with no annotations or styles.
    if (facets != null) { // 属性タグが存在する場合は、対応するタグ部分にデータを付加する
        facets.forEach { facet ->
            val start = byteStringCounter.indexFromByte(facet.index!!.byteStart!!)
            val end = byteStringCounter.indexFromByte(facet.index!!.byteEnd!!)

            // One facet may carry several features, and each supported feature adds its own
            // annotation over the same start to end range.
            facet.features!!.forEach { feature ->
                // サポートするタグのみ処理
                when (feature) {
                    is RichtextFacetLink -> {
                        // A link feature without a URI is logged and skipped, and the text stays
                        // unstyled.
                        val url = feature.uri
                        if (url != null) {
                            // 範囲チェック
                            if (start in 0..targetText.length) {
                                // Both bounds may equal the text length because end is exclusive.
                                // For a text of length 10, end 10 passes and end 11 is logged and
                                // skipped. The annotation carries the URL, and addUrlStyle colours
                                // the same range.
                                if (end in 0..targetText.length) {
                                    // Linkタグを追加
                                    builder.addStringAnnotation(
                                        tag = LINK_TAG,
                                        annotation = url,
                                        start = start,
                                        end = end
                                    )

                                    // リンク部分のスタイルを付与（色を変える、下線を引くなど）
                                    TPComposeUtil.addUrlStyle(builder, theme, start, end)
                                } else {
                                    // Only this feature is skipped. The other features and facets
                                    // are still processed.
                                    println("BodyArea: end is out of range: $end (${targetText.length})")
                                }
                            } else {
                                println("BodyArea: start is out of range: $start (${targetText.length})")
                            }
                        } else {
                            println("BodyArea: url is null (post.text: $text)")
                        }
                    }
                    is RichtextFacetTag -> {
                        // The annotation value is the facet's tag string, stored under
                        // HASHTAG_TAG. It gets the same range check and link styling as a URL.
                        val tag = feature.tag

                        // 範囲チェック
                        if (start in 0..targetText.length) {
                            if (end in 0..targetText.length) {

                                // Hashtagタグを追加
                                builder.addStringAnnotation(
                                    tag = HASHTAG_TAG,
                                    annotation = tag,
                                    start = start,
                                    end = end
                                )

                                // リンク部分のスタイルを付与
                                TPComposeUtil.addUrlStyle(builder, theme, start, end)
                            } else {
                                // Out-of-range hashtag bounds only drop this hashtag's annotation.
                                println("BodyArea: end is out of range: $end (${targetText.length})")
                            }
                        } else {
                            println("BodyArea: start is out of range: $start (${targetText.length})")
                        }
                    }
                    is RichtextFacetMention -> {
                        // A mention is annotated with the user's DID, not the handle shown in the
                        // text. A mention without a DID is skipped.
                        val did = feature.did
                        if (did != null) {
                            // 範囲チェック
                            if (start in 0..targetText.length) {
                                if (end in 0..targetText.length) {
                                    // Mentionタグを追加
                                    builder.addStringAnnotation(
                                        tag = MENTION_TAG,
                                        annotation = did,
                                        start = start,
                                        end = end
                                    )

                                    // リンク部分のスタイルを付与（色を変える、下線を引くなど）
                                    TPComposeUtil.addUrlStyle(builder, theme, start, end)
                                } else {
                                    // Out-of-range mention bounds leave that text as plain,
                                    // unannotated characters.
                                    println("BodyArea: end is out of range: $end (${targetText.length})")
                                }
                            } else {
                                println("BodyArea: start is out of range: $start (${targetText.length})")
                            }
                        } else {
                            println("BodyArea: did is null (post.text: $text)")
                        }
                    }
                    else -> {
                        // Feature types other than link, tag and mention are logged by type and
                        // leave the text unchanged.
                        println("BodyArea: unsupported feature: ${feature.type}")
                    }
                }
            }
        }
    }

    // Returns the text with all the annotations and styles that passed their checks.
    return builder.toAnnotatedString()
}
