/*
 * Renders one Bluesky notification as a timeline row. NotificationItem picks the background from
 * the reason type, wraps the row in a color-label column, and hands off to
 * NotificationContentColumns. That function branches on the reason type. Follow, mention, reply,
 * quote and unknown rows show the author's avatar and a name line; mention, quote and reply rows
 * also embed the post carried in the record. Repost and like rows show an action icon, a name line
 * and the referenced post, read from BlueskyDBCache by cid. When that post is missing from the
 * cache, the row asks the caller to fetch it through requestPostByCid. buildNameLineContent builds
 * each name line as an AnnotatedString together with the inline-content map its placeholders need.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_bsky.BsNotificationReasonType
import com.fennoria.core_bsky.BsNotificationReasonType.Like
import com.fennoria.core_bsky.BsNotificationReasonType.Mention
import com.fennoria.core_bsky.BsNotificationReasonType.Quote
import com.fennoria.core_bsky.BsNotificationReasonType.Reply
import com.fennoria.core_bsky.BsNotificationReasonType.Repost
import com.fennoria.core_bsky.BsNotificationReasonType.Unknown
import com.fennoria.core_bsky.getDisplayNameOrHandle
import com.fennoria.core_bsky.getIndexedAtAsDate
import com.fennoria.core_bsky.getReasonType
import com.fennoria.core_bsky.toUserBasic
import com.fennoria.core_bsky.toBsPost
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.pf_bsky.timeline.UserIconArea
import com.fennoria.pf_bsky.timeline.appendUserIcon
import com.fennoria.pf_bsky.timeline.getMutualFollowMarkIconAndDescriptionPair
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NotificationItem(
    modifier: Modifier,
    notification: NotificationListNotificationsNotification,
    theme: Theme,
    instanceName: InstanceName,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onClickUserIcon: (ActorDefsProfileViewBasic) -> Unit,
    onClickQuote: (FeedDefsPostView) -> Unit,
    onLongClickQuote: (FeedDefsPostView) -> Unit,
    requestPostByCid: (String) -> Unit
) {
    val fontScale = FontSize.composeFontScale
    // This interaction source is shared. The press indication is drawn on the outer label column,
    // while the clicks are detected on the inner Row, whose own indication is null. So press
    // feedback covers the whole column, padding included.
    val interactionSource = remember { MutableInteractionSource() }
    val reasonType = notification.getReasonType()
    // Mention and Reply get the mention background. Every other reason type, Unknown included,
    // uses the normal background.
    val bgColor =
        when (reasonType) {
            Mention, Reply -> theme.bgMentionColor
            else -> theme.bgColor
        }
    // The label color is looked up per instance and author DID, so every notification from the
    // same account shares one color label.
    val userColor = ColorLabel.getUserColor(instanceName, notification.author.did)
    val nameColor = userColor.or(theme.readTextColor)
    // The padding arguments are start, top, end and bottom, giving 0dp at the start and 4dp on the
    // other three sides.
    TPComposeUtil.ColorLabelColumn(userColor, theme, bgColor, 0, columnModifier = Modifier.indication(interactionSource, LocalIndication.current).padding(start = 0.dp, 4.dp, 4.dp, 4.dp)) {
        NotificationContentColumns(
            modifier=modifier,
            interactionSource=interactionSource,
            onClick=onClick,
            onLongClick=onLongClick,
            onClickUserIcon=onClickUserIcon,
            notification=notification,
            theme=theme,
            fontScale=fontScale,
            textColor=nameColor,
            onClickQuote=onClickQuote,
            onLongClickQuote=onLongClickQuote,
            requestPostByCid=requestPostByCid
        )
    }
}

/**
 * @param textColor テキストの通常色
 */
@Composable
private fun NotificationContentColumns(
    modifier: Modifier,
    interactionSource: MutableInteractionSource,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onClickUserIcon: (ActorDefsProfileViewBasic) -> Unit,
    notification: NotificationListNotificationsNotification,
    theme: Theme,
    fontScale: Float,
    textColor: TPColor,
    onClickQuote: (FeedDefsPostView) -> Unit,
    onLongClickQuote: (FeedDefsPostView) -> Unit,
    requestPostByCid: (String) -> Unit
) {
    with(TPComposeUtil) {
        // This size is used twice. The avatar in UserIconArea gets it directly. The repost or like
        // icon gets padding(6.dp).width(size - 12.dp), so with 48dp the outer width stays 6 + 36 +
        // 6 = 48dp and the avatar column lines up.
        val thumbnailSizeDp = rememberActualThumbnailSizeDp()

        val reasonType = notification.getReasonType()
        // Indication is null here because the ripple for this same interaction source is already
        // drawn by the outer column's modifier.
        Row(
            modifier = modifier.fillMaxWidth().combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
                onLongClick = onLongClick
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val toUserBasic = notification.author.toUserBasic
            val record = notification.record
            when (reasonType) {
                BsNotificationReasonType.Follow,
                Mention,
                Reply,
                Quote,
                Unknown
                -> {
                    // アイコンを表示
                    UserIconArea(toUserBasic, onClickUserIcon, thumbnailSizeDp)
                    // 名前行を表示
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(4.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Unknown has no string resource, so it falls through to null here.
                        val messageResId = when (reasonType) {
                            Mention -> R.string.notification_mentioned_your_post
                            Reply -> R.string.notification_replied_your_post
                            BsNotificationReasonType.Follow -> R.string.notification_followed
                            Quote -> R.string.notification_quoted_your_post
                            else -> null
                        }
                        // With no resource, the raw reason text is shown in parentheses after the
                        // name. Otherwise the format argument is filled with an empty string,
                        // because the name is added separately as its own span in
                        // buildNameLineContent.
                        val message = if (messageResId == null) " (${notification.reason})" else stringResource(
                            messageResId, ""
                        )
                        // The keys cover every input that buildNameLineContent reads, the
                        // mutual-icon setting included, so the cached name line is rebuilt
                        // whenever any of them changes.
                        val (inlineContentMap, nameAndMessage) = remember(
                            toUserBasic.getDisplayNameOrHandle(),
                            toUserBasic.avatar, theme.dateTextColor,
                            fontScale, notification.isRead,
                            notification, message, TPConfig.showMutualIcon.value
                        ) {
                            buildNameLineContent(notification, fontScale, theme, toUserBasic, message)
                        }
                        NameRowAreaWithText(
                            annotatedString = nameAndMessage,
                            inlineContentMap = inlineContentMap,
                            date = notification.getIndexedAtAsDate(),
                            scale = fontScale,
                            theme = theme,
                            nameColor = textColor
                        )
                        // 本文を表示
                        if (reasonType == BsNotificationReasonType.Follow) {

                        } else
                            if (reasonType == Mention || reasonType == Quote || reasonType == Reply) {
                                // If the record cannot be read as a feed post, the quote area is
                                // skipped and only the name line shows.
                                val feedPost = record.asFeedPost
                                if (feedPost != null) {
                                    // The notification's own URI and the author are used to build
                                    // the post shown in the quote box.
                                    val bsPost = feedPost.toBsPost(notification.uri, null, toUserBasic)
                                    QuoteAreaByAuthorFeedPost(
                                        author = toUserBasic,
                                        post = bsPost,
                                        fontScale = fontScale,
                                        theme = theme,
                                        onClickQuote = onClickQuote,
                                        onLongClickQuote = onLongClickQuote
                                    )
                                }
                            }
                    }
                }
                Repost, Like -> {
                    // アイコンを表示
                    val repostOrLikeBitmapWithColorIcon = if (reasonType == Repost)
                        TPIcons.bsReposted
                    else TPIcons.taiLiked
                    // This English text serves only as the icon's content description; the visible
                    // message comes from string resources below.
                    val text = if (reasonType == Repost) "reposted your post" else "liked your post"
                    TPComposeUtil.ImageByIconWithColor(
                        repostOrLikeBitmapWithColorIcon, text, Modifier.padding(6.dp).width(thumbnailSizeDp - 12.dp).padding(4.dp)
                    )
                    // 名前行を表示
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(4.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Both resources are formatted with an empty argument, as in the other
                        // branch, because the name comes from the annotated string.
                        val message = if (reasonType == Repost) stringResource(R.string.notification_reposted_your_post, "") else stringResource(R.string.notification_liked_your_post, "")
                        val (inlineContentMap, nameAndMessage) = remember(
                            toUserBasic.getDisplayNameOrHandle(),
                            toUserBasic.avatar, theme.dateTextColor,
                            fontScale, notification.isRead,
                            notification, message, TPConfig.showMutualIcon.value
                        ) {
                            buildNameLineContent(notification, fontScale, theme, toUserBasic, message)
                        }
                        NameRowAreaWithText(
                            annotatedString = nameAndMessage,
                            inlineContentMap = inlineContentMap,
                            date = notification.getIndexedAtAsDate(),
                            scale = fontScale,
                            theme = theme,
                            nameColor = textColor
                        )
                        // もとの投稿(id)
                        val subjectCid =
                            if (reasonType == Repost) record.asFeedRepost?.subject?.cid
                            else if (reasonType == Like) record.asFeedLike?.subject?.cid
                            else null
                        // A null cid or a cache miss both leave refBsPost null.
                        val refBsPost = subjectCid?.let { BlueskyDBCache.sBsCidToPostCache[it] }
                        // もとの投稿を表示
                        if (refBsPost == null) {
                            // This call is made directly during composition. It therefore runs
                            // again on every recomposition for as long as the cache has no entry
                            // for the cid, and does nothing when the cid itself is null.
                            subjectCid?.let { requestPostByCid(it) }
                        } else {
                            // Author is passed as null here, because the cached post is shown as
                            // it is rather than paired with the notification's author.
                            QuoteAreaByAuthorFeedPost(
                                author = null,
                                post = refBsPost,
                                fontScale = fontScale,
                                theme = theme,
                                onClickQuote = onClickQuote,
                                onLongClickQuote = onLongClickQuote
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a post inside a gray bordered, rounded box. The box's click handler is empty and exists
 * only to show an indication. The same interaction source is handed to NormalQuoteArea, and the
 * click callbacks passed to it carry the actual quote actions.
 */
@Composable
fun QuoteAreaByAuthorFeedPost(
    author: ActorDefsProfileViewBasic?,
    post: FeedDefsPostView?,
    fontScale: Float,
    theme: Theme,
    onClickQuote: (FeedDefsPostView) -> Unit,
    onLongClickQuote: (FeedDefsPostView) -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = {}
            )
            .border(0.5.dp, Color.Gray, RoundedCornerShape(4.dp))
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        NormalQuoteArea(
            quoteAuthorUser = author,
            quoteStatus = post,
            timeScale = fontScale,
            theme = theme,
            interactionSource = interactionSource,
            onClickQuote = onClickQuote,
            onLongClickQuote = onLongClickQuote
        )
    }

}

/**
 * Appends the mutual-follow icon as inline content only when
 * getMutualFollowMarkIconAndDescriptionPair returns a pair; otherwise nothing is appended. The
 * icon is added at 0.9sp with end padding that defaults to 2dp, and the name line passes 0dp.
 */
fun AnnotatedString.Builder.appendMutualFollowMark(
    authorBasic: ActorDefsProfileViewBasic,
    inlineContentMap: MutableMap<String, InlineTextContent>,
    paddingEnd: Dp = 2.dp
) {
    val iconAndDescription = getMutualFollowMarkIconAndDescriptionPair(authorBasic)
    if (iconAndDescription != null) {
        val (icon, description) = iconAndDescription
        with(TPComposeUtil) {
            appendIconInlineContent(
                inlineContentMap, icon, description, 0.9.sp,
                Modifier.padding(end = paddingEnd)
            )
        }
    }
}

/**
 * Prefixes an unread row with the text "NEW ", in the body text color. Its size scales with the
 * font scale, so a scale of 1.5 gives 15sp.
 */
private fun AnnotatedString.Builder.appendNewMark(fontScale: Float, theme: Theme) {
    val size = 10.sp * fontScale
    withStyle(style = SpanStyle(Color(theme.bodyTextColor.value), fontSize = size)) {
        append("NEW ")
    }
}

/**
 * Builds the name line in a fixed order: unread mark, mutual-follow mark, block mark, spam mark,
 * avatar, display name and then the message. Each icon registers an entry in inlineContentMap, and
 * the returned map must be rendered with the returned string so those placeholders can be filled.
 */
private fun buildNameLineContent(
    notification: NotificationListNotificationsNotification,
    fontScale: Float,
    theme: Theme,
    toUserBasic: ActorDefsProfileViewBasic,
    message: String
): Pair<Map<String, InlineTextContent>, AnnotatedString> {
    val inlineContentMap = mutableMapOf<String, InlineTextContent>()
    val content = buildAnnotatedString {
        // 未読マーク
        if (!notification.isRead) {
            appendNewMark(fontScale, theme)
        }
        // フォロー・フォロワーマーク
        if (TPConfig.showMutualIcon.value) {
            appendMutualFollowMark(toUserBasic, inlineContentMap, 0.dp)
        }
        // ブロック状態マーク
        if (toUserBasic.viewer?.blocking != null) {
            with(TPComposeUtil) {
                appendIconInlineContent(inlineContentMap, TPIcons.block, "blocking", 1.0.sp)
            }
        }
        // spamラベルマーク
        if (toUserBasic.labels?.any { it.`val` == "spam" } == true) {
            with(TPComposeUtil) {
                appendIconInlineContent(inlineContentMap, TPIcons.spam, "spam", 1.0.sp)
            }
        }
        // プロフィールアイコン
        appendUserIcon(inlineContentMap, toUserBasic, fontScale)
        // 表示名
        append(toUserBasic.getDisplayNameOrHandle())
        // 〇〇があなたの投稿をリポストしました
        append(message)
    }
    // The pair order is map first and text second, matching the destructuring at both call sites.
    return Pair(inlineContentMap, content)
}
