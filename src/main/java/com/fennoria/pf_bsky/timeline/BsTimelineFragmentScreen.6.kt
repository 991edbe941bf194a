package com.fennoria.pf_bsky.timeline

import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import jp.quasatro.util.MyLog
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

private fun onNotificationListClick(model: BsTimelineFragmentViewModel, list: GraphDefsListView) {
    MyLog.dd("onClickList(${list.cid}, ${list.uri})")
    model.listener.onClickList(list)
}

/**
 * The index is only logged. The listener gets the notification object itself.
 */
private fun onNotificationClick(
    index: Int,
    model: BsTimelineFragmentViewModel,
    notification: NotificationListNotificationsNotification
) {
    MyLog.dd("onClick($index)")
    model.listener.onClickNotification(notification)
}

/**
 * The haptic comes first, so the press is felt before the listener does any work.
 */
private fun onNotificationLongClick(
    haptic: HapticFeedback,
    index: Int,
    model: BsTimelineFragmentViewModel,
    notification: NotificationListNotificationsNotification
) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    MyLog.dd("onLongClick($index)")
    model.listener.onLongClickNotification(notification)
}

private fun onNotificationUserIconClick(
    model: BsTimelineFragmentViewModel,
    author: ActorDefsProfileViewBasic
) {
    MyLog.dd("onClickUserIcon(${author.handle})")
    model.listener.onClickUserIcon(author)
}

private fun onNotificationQuoteClick(
    model: BsTimelineFragmentViewModel,
    feedPost: FeedDefsPostView
) {
    MyLog.dd("onClickQuote(${feedPost.cid}, ${feedPost.uri})")
    model.listener.onClickQuote(feedPost)
}

/**
 * Unlike the other long-press handlers, this one logs before the haptic. The listener is still
 * called last.
 */
private fun onNotificationQuoteLongClick(
    haptic: HapticFeedback,
    model: BsTimelineFragmentViewModel,
    feedPost: FeedDefsPostView
) {
    MyLog.dd("onLongClickQuote(${feedPost.cid}, ${feedPost.uri})")
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    model.listener.onLongClickQuote(feedPost)
}

/**
 * Only the index reaches the view model. The cid appears only in the log line, so the index must
 * still point at the same notification when this runs.
 */
private fun onNotificationRequestPost(index: Int, model: BsTimelineFragmentViewModel, cid: String) {
    MyLog.dd("requestPostByCid: $cid (index=$index)")
    model.requestPostInNotification(index)
}

/**
 * Composable functions are named in PascalCase, which the function-naming lint rule would
 * otherwise flag.
 */
@Suppress("FunctionNaming")
@Composable
private fun RenderPostItem(
    post: FeedDefsFeedViewPost,
    view: FeedDefsPostView,
    state: BsTimelineFragmentViewModel.UiState,
    model: BsTimelineFragmentViewModel,
    index: Int,
    haptic: HapticFeedback,
    indent: Int,
    readRepostResult: BsTimelineFragmentViewModel.CheckReadRepostResult,
) {
    // These are read from the model on every recomposition and passed down as plain values.
    val accountId = model.accountIdWIN.accountId
    val instanceName = model.accountIdWIN.instanceName
    val listener = model.listener
    // Tapping the reply, repost or like count text calls the same listener method as long-pressing
    // the matching button, not the plain click one. isOriginal is always false here, so every row
    // is drawn as a timeline entry. Long-press handlers fire the haptic before they notify the
    // listener.
    PostItem(
        post = post,
        state = state,
        view = view,
        isOriginal = false,
        indent = indent,
        accountId = accountId,
        instanceName = instanceName,
        readRepostResult = readRepostResult,
        listener = listener,
        onLongClickLinkArea = { linkExternal ->
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("onLongClickLinkArea(${linkExternal})")
            model.listener.onLongClickLinkArea(linkExternal)
        },
        onClickHashtag = { hashtag: String ->
            MyLog.dd("onClickHashtag(${hashtag})")
            model.listener.onClickHashTag(hashtag)
        },
        onLongClickHashtag = { hashtag: String ->
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("onLongClickHashtag(${hashtag})")
            model.listener.onLongClickHashTag(hashtag, post)
        },
        onDid = { did: String ->
            postDidClick(model, did)
        },
        onAuthor = { author ->
            postAuthorClick(model, author)
        },
        onZooming = { zoom ->
            postZoom(index, model, post, zoom)
        },
        onLongZooming = { zoom ->
            postLongZoom(haptic, index, model, post, zoom)
        },
        onClick = { postClick(model, it) },
        onLongClick = { postLongClick(haptic, model, it) },
        onClickReplyText = { status: FeedDefsFeedViewPost ->
            MyLog.dd("onClickReplyText(${status.post.cid})")
            model.listener.onLongClickReplyButton(status)
        },
        onClickRtButton = { status: FeedDefsFeedViewPost ->
            MyLog.dd("onClickRt(${status.post.cid})")
            model.listener.onClickRepostButton(status)
        },
        onLongClickRtButton = { status: FeedDefsFeedViewPost ->
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("onLongClickRt(${status.post.cid})")
            model.listener.onLongClickRepostButton(status)
        },
        onClickRtText = { status: FeedDefsFeedViewPost ->
            MyLog.dd("onClickRtText(${status.post.cid})")
            model.listener.onLongClickRepostButton(status)
        },
        onClickLikeButton = { status: FeedDefsFeedViewPost ->
            MyLog.dd("onClickLike(${status.post.cid})")
            model.listener.onClickLikeButton(status)
        },
        onLongClickLikeButton = { status: FeedDefsFeedViewPost ->
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("onLongClickLike(${status.post.cid})")
            model.listener.onLongClickLikeButton(status)
        },
        onClickLikeText = { status: FeedDefsFeedViewPost ->
            MyLog.dd("onClickLikeText(${status.post.cid})")
            model.listener.onLongClickLikeButton(status)
        },
        onClickQuote = { feedPost: FeedDefsPostView ->
            MyLog.dd("onClickQuote(${feedPost.cid}, ${feedPost.uri})")
            model.listener.onClickQuote(feedPost)
        },
        onLongClickQuote = { feedPost: FeedDefsPostView ->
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
        onStartZooming = {
            MyLog.dd("onStartZooming()")
            model.listener.onStartZooming()
        },
        onZoom = { zoom ->
            MyLog.dd("onZooming(${zoom})")
            model.listener.onZooming(zoom)
        },
        onEndZooming = {
            MyLog.dd("onEndZooming()")
            model.listener.onEndZooming()
        },
    )
}
