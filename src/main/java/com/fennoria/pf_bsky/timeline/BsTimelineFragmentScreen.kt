/*
 * Renders a Bluesky pane in Jetpack Compose: BsTimelineFragmentScreen collects the view model's
 * state flows and builds a keyed LazyColumn, sending each list entry by type to a row renderer
 * such as RenderPostItem, RenderNotificationItem or RenderUserItem. The renderers share one
 * pattern: a gesture triggers haptic feedback for long presses, then a debug log, then a call on
 * model.listener. Smaller composables draw parts of a post, such as the action row, the name row,
 * media, and the reply and repost lines. Plain functions build the annotated strings, with inline
 * icons and facet annotations, that those parts display. Scroll position flows both ways between
 * the shared LazyListState and the view model.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fennoria.core_bsky.getLikedByMe
import com.fennoria.core_bsky.getRepostedByMe
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.shared_core.TPConfig
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_compose.MyClickableText
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.toColor
import com.fennoria.domain.AccountId
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.TPDateTimeUtil
import java.util.Date
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.currentRecomposeScope
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em
import com.fennoria.core_bsky.BsSensitiveType
import com.fennoria.core_bsky.getCreatedAtAsDate
import com.fennoria.core_bsky.getDisplayNameOrHandle
import com.fennoria.core_bsky.getHandleWithoutDefaultDomain
import com.fennoria.domain.TPColor
import com.fennoria.domain_bsky.getToFeedPost
import com.fennoria.pf_bsky.timeline.compose.ImageArea
import com.fennoria.pf_bsky.timeline.compose.VideoArea
import com.fennoria.pf_bsky.timeline.compose.appendMutualFollowMark
import java.util.LinkedHashMap
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalViewExternal
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImagesView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedVideoView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedViewUnion
import work.socialhub.kbsky.model.com.atproto.label.LabelDefsLabel
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import coil.compose.AsyncImage
import com.fennoria.domain.InstanceName
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.BsNotificationReasonType
import com.fennoria.core_bsky.getReasonType
import com.fennoria.core_bsky.toBsPost
import com.fennoria.core_bsky.toUserBasic
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.pf_bsky.timeline.compose.NotificationItem
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.Button
import com.fennoria.core_bsky.getDisplayNameOrHandle
import com.fennoria.domain.ColorLabel
import com.fennoria.pf_bsky.timeline.compose.UserItem
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import androidx.compose.ui.tooling.preview.Preview
import com.fennoria.core_bsky.toUniversalUser
import com.fennoria.core_compose.LazyBox
import com.fennoria.core_compose.UniversalRepostedByLine
import com.fennoria.domain.FontSize
import com.fennoria.shared_core.universal_post.UniversalUser
import com.fennoria.core_bsky.util.ByteStringCounter
import com.fennoria.domain.IconWithColor
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacet
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacetLink
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacetMention
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacetTag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_bsky.BsFeedListData
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.BsUserListData
import com.fennoria.core_bsky.feed
import com.fennoria.core_bsky.notification
import com.fennoria.core_bsky.status
import com.fennoria.core_bsky.user
import com.fennoria.core_bsky.getToUniversalCard
import com.fennoria.core_compose.ScrollBar
import com.fennoria.core_compose.SearchArea
import com.fennoria.core_compose.TPComposeCollectListEvent
import com.fennoria.core_compose.UniversalCardArea
import com.fennoria.pf_core.lazy_column.pullrefresh.PullRefreshLayout as PullRefreshBox
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_bsky.timeline.compose.FeedItem
import com.fennoria.pf_bsky.timeline.compose.FunctionButtonItem
import com.fennoria.pf_bsky.timeline.compose.PagerItem
import com.fennoria.pf_bsky.timeline.compose.PostItem
import com.fennoria.pf_bsky.timeline.compose.RepostFoldedLine
import com.fennoria.pf_bsky.timeline.compose.SimpleLabelItem
import com.fennoria.pf_core.lazy_column.ZoomingIndicator



/**
 * Annotation tags. createAnnotatedStringOfFacets writes the same three values as plain string
 * literals, so code that looks annotations up by these constants finds them only while both
 * spellings stay equal.
 */
const val LINK_TAG = "linkTag"
const val MENTION_TAG = "mentionTag"
const val HASHTAG_TAG = "hashtagTag"

/**
 * Draws one row with a fixed-width threadgate slot followed by the reply, repost and like action
 * icons for the given post. Every callback receives the whole FeedDefsFeedViewPost, and the caller
 * decides what each one does.
 */
@Composable
private fun ActionButtonWithThreadgateIconArea(
    post: FeedDefsFeedViewPost,
    loginUserId: String,
    iconSize: Float,
    pref: Theme,
    onReplyButtonClick: (FeedDefsFeedViewPost) -> Unit,
    onReplyCountClick: (FeedDefsFeedViewPost) -> Unit,
    onRepostButtonClick: (FeedDefsFeedViewPost) -> Unit,
    onRepostCountClick: (FeedDefsFeedViewPost) -> Unit,
    onQuoteButtonClick: (FeedDefsFeedViewPost) -> Unit,
    onRepostAllClick: (FeedDefsFeedViewPost) -> Unit,
    onLikeButtonClick: (FeedDefsFeedViewPost) -> Unit,
    onLikeCountClick: (FeedDefsFeedViewPost) -> Unit,
    onLikeAllClick: (FeedDefsFeedViewPost) -> Unit,
    threadgateIconSize: Dp,
) {
    // The threadgate Box takes threadgateIconSize even when the post has no threadgate, so the
    // action icons start at the same horizontal position on every row.
    Row(modifier = Modifier.fillMaxWidth()) {
        Box(
            Modifier
                .width(threadgateIconSize)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // スレッドゲート（リプライ制限）がある場合、アイコン表示
            post.post.threadgate?.let { threadgate ->
                val color = Color.Gray
                val shape = RoundedCornerShape(4.dp)
                val modifier = Modifier
                    .size(20.dp)
                    .border(0.5.dp, color, shape)
                Box(
                    modifier = modifier,
                    contentAlignment = Alignment.Center,
                ) {
                    // True only when the threadgate record exists and its allow list is empty,
                    // which the content description labels as denying comments from all. A missing
                    // record or a missing allow list falls back to false and shows the general
                    // threadgate icon instead.
                    val allowEmpty = threadgate.record?.allow?.isEmpty() ?: false
                    if (allowEmpty) {
                        TPComposeUtil.ImageByIconWithColor(
                            TPIcons.bsPostEmptyThreadgate,
                            "deny comments from all",
                            Modifier.size(16.dp),
                        )
                    } else {
                        TPComposeUtil.ImageByIconWithColor(
                            TPIcons.bsPostHasThreadgate,
                            "has threadgate",
                            Modifier.size(16.dp),
                        )
                    }
                }
            }
        }
        // Own posts and other people's posts follow separate hide-number settings. The author's
        // DID is compared with loginUserId, so a post with no author counts as someone else's.
        // When numbers are hidden, each icon gets an empty label instead of its count.
        val hideNumbers = if (post.post.author?.did == loginUserId) {
            TPConfig.hideMyNumbers.value
        } else {
            TPConfig.hideOtherNumbers.value
        }
        val inspectionMode = LocalInspectionMode.current

        // Counts default to 0 when the server omits them, and the zero checks in the count
        // callbacks below rely on that default.
        val replyCount = post.post.replyCount ?: 0
        TPComposeUtil.ActionIcon(
            iconSize,
            inspectionMode,
            pref,
            if (hideNumbers) {
                ""
            } else {
                "$replyCount"
            },
            "Reply",
            TPIcons.taiReply,
            {
                onReplyButtonClick(post)
            },
            {
                // Both count callbacks for replies go to onReplyCountClick and do nothing at zero,
                // so tapping the count of a post with no replies opens nothing.
                if (replyCount > 0) onReplyCountClick(post)
            },
            {
                if (replyCount > 0) onReplyCountClick(post)
            },
        )
        val repostCount = post.post.repostCount ?: 0
        val quoteCount = post.post.quoteCount ?: 0
        // The repost icon switches between the reposted and not-reposted images according to
        // getRepostedByMe, so the row reflects the viewer's own repost state.
        TPComposeUtil.ActionIcon(
            iconSize,
            inspectionMode,
            pref,
            if (hideNumbers) "" else {
                // The quote count is shown only when there is at least one quote. For example, 5
                // reposts and 2 quotes give the label "5+2", while 5 reposts and 0 quotes give
                // "5".
                if (quoteCount >= 1) {
                    "$repostCount+$quoteCount"
                } else {
                    "$repostCount"
                }
            },
            "Repost",
            if (post.post.getRepostedByMe()) {
                TPIcons.retaiitsued
            } else {
                TPIcons.notRetaiitsued
            },
            {
                onRepostButtonClick(post)
            },
            {
                // The two repost count callbacks test the combined total, so a post with 0 reposts
                // and 3 quotes still opens the quote view and the repost-all view.
                if (repostCount + quoteCount > 0) onQuoteButtonClick(post)
            },
            {
                if (repostCount + quoteCount > 0) onRepostAllClick(post)
            },
        )
        // Like follows the same pattern: getLikedByMe chooses between the liked and not-liked
        // icons, and a like count of zero turns both count callbacks into no-ops.
        val likeCount = post.post.likeCount ?: 0
        TPComposeUtil.ActionIcon(
            iconSize,
            inspectionMode,
            pref,
            if (hideNumbers) "" else {
                "$likeCount"
            },
            "Like",
            if (post.post.getLikedByMe()) {
                TPIcons.taiLiked
            } else {
                TPIcons.taiNotLiked
            },
            {
                onLikeButtonClick(post)
            },
            {
                if (likeCount > 0) onLikeCountClick(post)
            },
            {
                if (likeCount > 0) onLikeAllClick(post)
            },
        )
    }
}



/**
 * Alert dialog telling the user that a post claims one creation date but was first indexed at
 * another. The message needs both dates, so nothing is shown when either is null. The caller's
 * onDismissDialog serves both the OK button and an outside dismissal.
 */
@Composable
fun ArchivedDateDialog(
    theme: Theme,
    fontScale: Float,
    createdAt: Date?,
    indexedAt: Date?,
    onDismissDialog: () -> Unit,
) {
    if (createdAt == null) return
    if (indexedAt == null) return
    // The title and the body scale their fixed sizes, 14 sp and 13 sp, by fontScale; a fontScale
    // of 1.2 gives a 16.8 sp title. The body is the two-date message formatted with the current
    // context, then a blank line, then the note that the claimed date cannot be confirmed.
    AlertDialog(
        onDismissRequest = onDismissDialog,
        confirmButton = {
            TextButton(onClick = onDismissDialog) {
                Text(text = stringResource(com.fennoria.common.R.string.common_ok))
            }
        },
        title = {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title is the only child of the row and has weight(1f), so it fills the
                // remaining width and wraps instead of overflowing the dialog.
                Text(
                    text = stringResource(id = R.string.archived_post),
                    modifier = Modifier
                        .padding(start = 4.dp)
                        .weight(1f),
                    style = TextStyle(
                        color = theme.bodyTextColor.toColor,
                        fontSize = 14.sp * fontScale,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                    ),
                )
            }
        },
        text = {
            Text(
                text = stringResource(
                    id = R.string.archived_post_message_created_on_but_first_seen_at,
                    TPDateTimeUtil.formatDateTimeText(LocalContext.current, createdAt),
                    TPDateTimeUtil.formatDateTimeText(LocalContext.current, indexedAt),
                ) + "\n\n" + stringResource(id = R.string.archived_post_message_cannot_confirm_claimed_date),
                modifier = Modifier,
                textAlign = TextAlign.Start,
                style = TextStyle(
                    color = theme.bodyTextColor.toColor,
                    fontSize = 13.sp * fontScale,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                ),
            )
        },
    )
}




/**
 * A plain mutable holder rather than Compose state. Incrementing value changes nothing that
 * Compose observes, so the counting itself never causes another recomposition.
 */
private class RecompositionCounter(var value: Int)

@Composable
internal fun LogCompositions(msg: String) {
  /**
   * When debugMode is off, the body is skipped entirely, so a call costs only the flag check.
   */
  if (TkConfig.debugMode) {
    // counts how often this composable is recomposed (debug builds only)
    val counter = remember { RecompositionCounter(0) }
    // The count is logged before it is incremented, so the first composition prints 0 and the nth
    // recomposition prints n. The text of the current recompose scope is appended so that lines
    // from different scopes can be told apart.
    MyLog.d("BsTimelineFragmentScreen: " + msg + " " + counter.value + " " + currentRecomposeScope)
    counter.value = counter.value + 1
  }
}

/**
 * Chooses the media renderer for a post's embed: images, video or an external link card.
 * Sensitivity labels are read once here, and the resulting blur flag and sensitive type go only to
 * the image and video renderers.
 */
@Composable
private fun MediaArea(
    embed: EmbedViewUnion?,
    labels: List<LabelDefsLabel>?,
    theme: Theme,
    fontSize: Float,
    mediaHeight: Dp,
    onClickImage: (Int) -> Unit,
    onLongClickImage: (Int) -> Unit,
    onClickVideo: () -> Unit,
    onLongClickVideo: () -> Unit,
    onClickLink: (String) -> Unit,
    onLongClickCard: (EmbedExternalViewExternal) -> Unit
  ) {
  // extract returns null when no label marks the post as sensitive, so only a non-null type makes
  // isSensitive true. For example, with blur-all off and blur-sensitive on, only labelled media is
  // blurred.
  val sensitiveType = BsSensitiveType.extract(labels)
  val isSensitive = sensitiveType != null
  // blur when all images are blurred, or when sensitive images are blurred and this one is sensitive
  val blur = TPConfig.displayAllImagesAsBlur.value ||
      (TPConfig.displaySensitiveImagesAsBlur.value && isSensitive)

  // Any other embed type, including null, draws nothing and only prints its class name, which
  // prints as "null" when there is no embed.
  when (embed) {
    is EmbedImagesView -> {
      ImageArea(embed, blur, sensitiveType, theme, fontSize, mediaHeight, onClickImage, onLongClickImage)
    }
    is EmbedVideoView -> {
      VideoArea(embed, blur, sensitiveType, theme, fontSize, mediaHeight, onClickVideo, onLongClickVideo)
    }
    is EmbedExternalView -> {
      // The card receives only the link tap and long-press callbacks. The image and video
      // callbacks go unused on this path.
      CardArea(embed, fontSize, theme, onClickLink, onLongClickCard)
    }
    else -> {
      println("MediaArea: unsupported media type: " + embed?.javaClass?.simpleName)
    }
  }
}

/**
 * Builds a post's name line as an annotated string with inline icons. It hands that string, the
 * dates and the optional note callback to TPComposeUtil.NameRowAreaWithText. The text and its
 * inline content map are remembered as a pair and rebuilt only when one of the keys changes.
 */
@Composable
fun NameRowArea(
    author: ActorDefsProfileViewBasic,
    createdAt: Date?,
    indexedAt: Date? = null,
    onClickNote: (() -> Unit)? = null,
    fontSize: Float,
    theme: Theme,
    nameColor: TPColor,
    showDate: Boolean,
    showNotificationIcon: Boolean,
    showDecoAvatar: Boolean
  ) {
  val displayNameOrHandle = author.getDisplayNameOrHandle()
  val avatar = author.avatar
  val dateTextColor = theme.dateTextColor
  // The key list must name every changing value the builder reads, or the old text stays after
  // that value changes. The two viewer follow fields are keys so that the mutual follow mark
  // updates when a follow starts or ends.
  val (inlineContentMap, text) = remember(
    displayNameOrHandle, avatar, dateTextColor, fontSize, showDecoAvatar,
    showDate, showNotificationIcon, author.viewer?.following, author.viewer?.followedBy
  ) {
    // LinkedHashMap keeps the inline entries in the order they were appended. Each appended icon
    // registers its id here, and the map travels with the text so that the placeholders in the
    // text can be drawn.
    val inlineContentMap = LinkedHashMap<String, InlineTextContent>()
    val text = buildAnnotatedString {
      if (showNotificationIcon) {
        appendMutualFollowMark(author, inlineContentMap)
      }
      if (showDate) {
        appendUserIcon(inlineContentMap, author, fontSize)
      }
      // An author whose handle is exactly "missing.invalid" is shown as the fixed text "Deleted
      // Account", with no handle suffix.
      if (author.handle == "missing.invalid") {
        append("Deleted Account")
      } else {
        append(author.getDisplayNameOrHandle())
        val handleWithoutDefaultDomain = author.getHandleWithoutDefaultDomain()
        // The handle is added only when getHandleWithoutDefaultDomain returns text. It is drawn in
        // the date colour at 12 sp times fontSize with a small upward baseline shift, so the line
        // reads as the name followed by " @handle".
        if (handleWithoutDefaultDomain.isNotEmpty()) {
          withStyle(
            SpanStyle(
              color = theme.dateTextColor.toColor,
              fontSize = 12.sp * fontSize,
              fontFamily = TPComposeFontProvider.myFontFamily,
              baselineShift = BaselineShift(0.1f)
            )
          ) {
            append(" @$handleWithoutDefaultDomain")
          }
        }
      }
      // The muted-chat icon is appended last, after the handle. It is 1.2 em wide with 3 dp and 2
      // dp of side padding.
      if (showDecoAvatar) {
        with(TPComposeUtil) { appendIconInlineContent(
          inlineContentMap, TPIcons.muteChat,
          "muted", 1.2.em, Modifier.padding(start = 3.dp, end = 2.dp)
        ) }
      }
    }
    inlineContentMap to text
  }
  TPComposeUtil.NameRowAreaWithText(text, inlineContentMap, createdAt, indexedAt, onClickNote, fontSize, theme, nameColor)
}





/**
 * Marks a pinned post with an icon and a label. The icon's right edge lines up with a column edge
 * derived from angle.
 */
@Composable
private fun PinnedLine(
    scale: Float,
    angle: Dp,
    status: FeedDefsFeedViewPost,
    theme: Theme,
    name: InstanceName,
) =
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val size = 18.dp * scale
        val floor = angle + 4.dp
        // The spacer width is angle + 4 dp minus the icon size, so the icon ends at angle + 4 dp.
        // With scale 1.0 and angle 24 dp, the icon is 18 dp and the spacer is 10 dp. With angle 10
        // dp the result is negative, no spacer is added, and the icon starts at the row edge.
        val padding = floor - size
        if (padding > 0.dp) {
            Spacer(modifier = Modifier.width(padding).fillMaxWidth())
        }

        TPComposeUtil.ImageByIconWithColor(
            TPIcons.pinnedTweet,
            "Pinned",
            modifier = Modifier.size(size)
        )

        // The label uses readTextColor at 12 sp times scale, so it grows with the icon when scale
        // changes.
        Text(
            text = stringResource(R.string.pinned_post),
            modifier = Modifier,
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = theme.readTextColor.toColor,
                fontSize = 12.sp * scale,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
        )
    }



/**
 * Draws one notification row. Replies and mentions are turned into a feed post and drawn with
 * PostItem like a timeline post; every other reason uses NotificationItem. In both layouts, a long
 * press on the main body sends the notification, not a post, to onLongClickNotification.
 */
@Composable
private fun RenderNotificationItem(
    notification: NotificationListNotificationsNotification,
    theme: Theme,
    state: BsTimelineFragmentViewModel.UiState,
    model: BsTimelineFragmentViewModel,
    index: Int,
    longPress: HapticFeedback,
) {
    // Only the Reply and Mention reasons take the post layout.
    if (notification.getReasonType() == BsNotificationReasonType.Reply || notification.getReasonType() == BsNotificationReasonType.Mention) {
        // リプライ通知
        // 通常投稿と同じPostItemで表示する
        notification.record.asFeedPost?.let {
            // PostItem expects a FeedDefsFeedViewPost, so one is built from the record with the
            // notification's URI, CID and author. When the record is not a feed post, asFeedPost
            // yields null and the row draws nothing.
            val feedViewPost = FeedDefsFeedViewPost().also { post->
                post.post = it.toBsPost(notification.uri, notification.cid, notification.author.toUserBasic)
            }
            // Called with true in the isReplyOfNotification slot, 0 in the fontScaleDummy slot, no
            // view, the repost line shown and the quoted post shown, in the same order
            // RenderPostItem names them. Taps on the count text go to the same listener methods as
            // long presses on the buttons.
            PostItem(
                status = feedViewPost,
                uiState = state,
                view = null,
                true,
                0,
                myAccountId = model.accountIdWIN.accountId,
                instanceName = model.accountIdWIN.instanceName,
                BsTimelineFragmentViewModel.CheckReadRepostResult.Show,
                false,
                listener = model.listener,
                onLongClickBody = { x ->
                    longPress.performHapticFeedback(HapticFeedbackType.LongPress)
                    MyLog.dd("onLongClick($index)")
                    model.listener.onLongClickNotification(notification)
                },
                onClickReply = { status ->
                    MyLog.dd("onClickReply(${status.post.cid})")
                    model.listener.onClickReplyButton(status)
                },
                onLongClickReply = { status ->
                    longPress.performHapticFeedback(HapticFeedbackType.LongPress)
                    MyLog.dd("onLongClickReply(${status.post.cid})")
                    model.listener.onLongClickReplyButton(status)
                },
                onClickReplyText = { status ->
                    MyLog.dd("onClickReplyText(${status.post.cid})")
                    model.listener.onLongClickReplyButton(status)
                },
                onClickRt = { status ->
                    MyLog.dd("onClickRt(${status.post.cid})")
                    model.listener.onClickRepostButton(status)
                },
                onLongClickRt = { status ->
                    longPress.performHapticFeedback(HapticFeedbackType.LongPress)
                    MyLog.dd("onLongClickRt(${status.post.cid})")
                    model.listener.onLongClickRepostButton(status)
                },
                onClickRtText = { status ->
                    MyLog.dd("onClickRtText(${status.post.cid})")
                    model.listener.onLongClickRepostButton(status)
                },
                onClickLike = { status ->
                    MyLog.dd("onClickLike(${status.post.cid})")
                    model.listener.onClickLikeButton(status)
                },
                onLongClickLike = { status ->
                    longPress.performHapticFeedback(HapticFeedbackType.LongPress)
                    MyLog.dd("onLongClickLike(${status.post.cid})")
                    model.listener.onLongClickLikeButton(status)
                },
                onClickLikeText = { status ->
                    MyLog.dd("onClickLikeText(${status.post.cid})")
                    model.listener.onLongClickLikeButton(status)
                },
                onClickQuote = { feedPost ->
                    MyLog.dd("onClickQuote(${feedPost.cid}, ${feedPost.uri})")
                    model.listener.onClickQuote(feedPost)
                },
                onLongClickQuote = { feedPost ->
                    longPress.performHapticFeedback(HapticFeedbackType.LongPress)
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
        // This return sits outside the let, so reply and mention notifications never reach
        // NotificationItem, even when no post was drawn.
        return
    }
    // Other reasons use the compact notification layout. A tap on the user icon opens the author
    // by DID through onClickScreenName. When the layout needs the post a notification refers to,
    // it asks through requestPostByCid.
    NotificationItem(
        modifier = Modifier,
        notification = notification,
        theme = theme,
        instanceName = model.accountIdWIN.instanceName,
        onClick = {
            MyLog.dd("onClick($index)")
            model.listener.onClickNotification(notification)
        },
        onLongClick = {
            longPress.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("onLongClick($index)")
            model.listener.onLongClickNotification(notification)
        },
        onClickUserIcon = { author ->
            MyLog.dd("onClickUser($author)")
            model.listener.onClickScreenName(author.did)
        },
        onClickQuote = { feedPost ->
            MyLog.dd("onClickQuote($feedPost)")
            model.listener.onClickQuote(feedPost)
        },
        onLongClickQuote = { feedPost ->
            longPress.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("onLongClickQuote($feedPost)")
            model.listener.onLongClickQuote(feedPost)
        },
        requestPostByCid = { cid ->
            onNotificationRequestPost(index, model, cid)
        },
    )

}

/**
 * Logs the list's CID and URI, then forwards the list view to the listener unchanged.
 */
private fun onNotificationListClick(model: BsTimelineFragmentViewModel, list: GraphDefsListView) {
    MyLog.dd("onClickList(${list.cid}, ${list.uri})")
    model.listener.onClickList(list)
}

/**
 * Logs the list index and forwards the tap together with the notification itself.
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
 * The haptic buzz is triggered before the log and the listener call, so the feedback does not wait
 * for any listener work.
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

/**
 * Forwards the whole author to onClickUserIcon, whereas the inline user-icon lambda in
 * RenderNotificationItem sends only the DID to onClickScreenName.
 */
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
 * Logs first, then vibrates, then forwards the quoted post view to onLongClickQuote.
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
 * The CID is only logged. requestPostInNotification receives just the index, so the row is
 * identified by its position in the items list it was drawn from.
 */
private fun onNotificationRequestPost(index: Int, model: BsTimelineFragmentViewModel, cid: String) {
    MyLog.dd("requestPostByCid: $cid (index=$index)")
    model.requestPostInNotification(index)
}

/**
 * Draws one timeline post with PostItem and turns each gesture into haptic feedback for long
 * presses, a debug log and the matching listener call. indent goes into PostItem's fontScaleDummy
 * slot, and readRepostResult goes into hideRepostType.
 */
@Suppress("FunctionNaming")
@Composable
private fun RenderPostItem(
    post: FeedDefsFeedViewPost,
    view: FeedDefsPostView?,
    state: BsTimelineFragmentViewModel.UiState,
    model: BsTimelineFragmentViewModel,
    index: Int,
    haptic: HapticFeedback,
    indent: Int,
    readRepostResult: BsTimelineFragmentViewModel.CheckReadRepostResult,
) {
    // The account id, instance name and listener are read from the view model on each composition
    // and passed to PostItem for this row.
    val accountId = model.accountIdWIN.accountId
    val instanceName = model.accountIdWIN.instanceName
    val listener = model.listener
    PostItem(
        status = post,
        uiState = state,
        view = view,
        isReplyOfNotification = false,
        fontScaleDummy = indent,
        myAccountId = accountId,
        instanceName = instanceName,
        hideRepostType = readRepostResult,
        hideQuotedPost = false,
        listener = listener,
        onLongClickLinkArea = { linkExternal ->
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("onLongClickLinkArea(${linkExternal})")
            model.listener.onLongClickLinkArea(linkExternal)
        },
        onLongClickBody = { x ->
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            model.listener.onLongClickStatus(post, x)
        },
        onClickReply = { status: FeedDefsFeedViewPost ->
            MyLog.dd("onClickReply(${status.post.cid})")
            model.listener.onClickReplyButton(status)
        },
        onLongClickReply = { status: FeedDefsFeedViewPost ->
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("onLongClickReply(${status.post.cid})")
            model.listener.onLongClickReplyButton(status)
        },
        onClickReplyText = { status: FeedDefsFeedViewPost ->
            MyLog.dd("onClickReplyText(${status.post.cid})")
            model.listener.onLongClickReplyButton(status)
        },
        onClickRt = { status: FeedDefsFeedViewPost ->
            MyLog.dd("onClickRt(${status.post.cid})")
            model.listener.onClickRepostButton(status)
        },
        onLongClickRt = { status: FeedDefsFeedViewPost ->
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("onLongClickRt(${status.post.cid})")
            model.listener.onLongClickRepostButton(status)
        },
        onClickRtText = { status: FeedDefsFeedViewPost ->
            MyLog.dd("onClickRtText(${status.post.cid})")
            model.listener.onLongClickRepostButton(status)
        },
        onClickLike = { status: FeedDefsFeedViewPost ->
            MyLog.dd("onClickLike(${status.post.cid})")
            model.listener.onClickLikeButton(status)
        },
        onLongClickLike = { status: FeedDefsFeedViewPost ->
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
        onClickBodyHold = {
            MyLog.dd("onStartZooming()")
            model.listener.onStartZooming()
        },
        onZoomingBody = { zoom ->
            MyLog.dd("onZooming(${zoom})")
            model.listener.onZooming(zoom)
        },
        onEndZooming = {
            MyLog.dd("onEndZooming()")
            model.listener.onEndZooming()
        },
    )
}





/**
 * Small button whose label switches between the show and fold strings according to folded. The
 * caller owns that state and flips it in onClickFoldButton. The text is 8 sp times fontScale, so a
 * scale of 1.5 gives 12 sp, inside a button at least 64 by 18 dp with 4 dp content padding.
 */
@Composable
fun RepostFoldButton(
    folded: Boolean,
    theme: Theme,
    fontScale: Float,
    onClickFoldButton: () -> Unit
) {
    val context = LocalContext.current
    // The button colours follow the theme's light or dark flag, looked up with the current
    // context.
    val buttonColor = TPComposeUtil.buttonColors(context, theme.isLightTheme)
    val modifier = Modifier
        .padding(0.dp)
        .sizeIn(minWidth = 64.dp, minHeight = 18.dp)

    val buttonPadding = PaddingValues(4.dp)
    Button(
        onClick = {
            println("onClickRepostFoldButton")
            onClickFoldButton()
        },
        modifier = modifier,
        colors = buttonColor,
        contentPadding = buttonPadding
    ) {
        val buttonText = stringResource(
            if (folded) R.string.hide_reposts_show
            else
                R.string.hide_reposts_fold
        )
        val textStyle = TextStyle(
            fontSize = 8.sp * fontScale,
            fontFamily = TPComposeFontProvider.myFontFamily
        )
        Text(
            buttonText,
            modifier = Modifier.padding(0.dp),
            textAlign = TextAlign.Center,
            style = textStyle
        )
    }
}

/**
 * Shows a "Reply to" line with the reply target's follow mark and name. In debug mode it adds a
 * second line of flags relating the post, its reply target and the logged-in account.
 */
@Composable
private fun ReplyToArea(
    status: FeedDefsPostView,
    replyTo: FeedDefsPostView,
    fontScale: Float,
    theme: Theme,
    accountId: AccountId
) {
    val replyToAuthor = replyTo.author
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TPComposeUtil.ImageByIconWithColor(
            TPIcons.bsReply,
            "Reply",
            Modifier
                .size(18.dp * fontScale)
        )
        Text(
            text = "Reply to ",
            modifier = Modifier,
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = theme.bodyTextColor.toColor,
                fontSize = 12.sp * fontScale,
                fontFamily = TPComposeFontProvider.myFontFamily
            )
        )
        // The mark is drawn only when the setting is on and
        // getMutualFollowMarkIconAndDescriptionPair finds a follow relation. With no relation, or
        // no author, nothing is added.
        if (TPConfig.showMutualIcon.value) {
            getMutualFollowMarkIconAndDescriptionPair(replyToAuthor)?.let { (icon, description) ->
                TPComposeUtil.ImageByIconWithColor(
                    icon,
                    description,
                    Modifier
                        .size(12.dp * fontScale)
                        .padding(2.dp)
                )
            }
        }
        // Shows "null" when the author is missing
        val authorName = replyToAuthor?.getDisplayNameOrHandle().toString()
        Text(
            text = authorName,
            modifier = Modifier.weight(1.0f),
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = theme.bodyTextColor.toColor,
                fontSize = 12.sp * fontScale,
                fontFamily = TPComposeFontProvider.myFontFamily
            )
        )
    }
    if (TkConfig.debugMode) {
        // Debug line built from the like count and four YES/NO flags. toMe compares the target's
        // author with accountId, fromMe compares the post's own author, and toOwner is YES when
        // someone replies to themselves. If both authors are missing, toOwner compares null with
        // null and reports YES.
        val line1TextPrefix = StringBuilder()
        run {
            line1TextPrefix.append("いいね数=").append(status.likeCount)

            val following = replyToAuthor?.viewer?.following != null
            line1TextPrefix.append(", フォロー=").append(if (following) "YES" else "NO")

            val toMe = (replyTo.author?.did == accountId.rawValue)
            line1TextPrefix.append(", toMe=").append(if (toMe) "YES" else "NO")

            val fromMe = (status.author?.did == accountId.rawValue)
            line1TextPrefix.append(", fromMe=").append(if (fromMe) "YES" else "NO")

            val toOwner = (replyTo.author?.did == status.author?.did)
            line1TextPrefix.append(", toOwner=").append(if (toOwner) "YES" else "NO")
        }
        Text(
            text = line1TextPrefix.toString(),
            modifier = Modifier.padding(start = 18.dp * fontScale),
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = theme.dateTextColor.toColor,
                fontSize = 10.sp * fontScale,
                fontFamily = TPComposeFontProvider.myFontFamily
            )
        )
    }
}

/**
 * Draws a user row coloured by the colour label stored for this user's DID on the current
 * instance. A tap, a long press and an icon tap each log and go to the listener; only the long
 * press gives haptic feedback.
 */
@Composable
fun RenderUserItem(
    user: ActorDefsProfileView,
    theme: Theme,
    viewModel: BsTimelineFragmentViewModel,
    position: Int,
    haptics: HapticFeedback
) {
    val instanceName = viewModel.accountIdWIN.instanceName
    val myColor = ColorLabel.getUserColor(instanceName, user.did)
    UserItem(
        modifier = Modifier,
        user = user,
        userColor = myColor,
        theme = theme,
        onClick = {
            MyLog.dd("BsTimelineFragmentScreen: onClick($position)")
            viewModel.listener.onClickUserItem(user)
        },
        onLongClick = {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("BsTimelineFragmentScreen: onLongClick($position)")
            viewModel.listener.onLongClickUserItem(user)
        },
        onClickUserIcon = {
            MyLog.dd("BsTimelineFragmentScreen: onClickUserIcon(${it.handle})")
            viewModel.listener.onClickUserIcon(it)
        }
    )
}



/**
 * Line shown in place of an already read repost, indented by leftPadding plus 4 dp, with a button
 * that flips foldState. foldState is a MutableState owned by the caller, so flipping it recomposes
 * every composable that reads it.
 */
@Composable
private fun RepostFoldedLine(
    foldState: androidx.compose.runtime.MutableState<Boolean>,
    fontScale: Float,
    theme: Theme,
    leftPadding: Dp,
) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(4.dp + leftPadding).fillMaxWidth())
        Text(
            text = stringResource(R.string.already_read_repost),
            modifier = Modifier.padding(end = 8.dp),
            textAlign = TextAlign.Start,
            style =
            TextStyle(
                color = theme.readTextColor.toColor,
                fontSize = (12 * fontScale).sp,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
        )
        // The button label reflects the current value, and each click inverts it, so true becomes
        // false and false becomes true.
        RepostFoldButton(
            folded = foldState.value,
            theme = theme,
            fontScale = fontScale,
        ) { foldState.value = !foldState.value }
    }
}

@Preview(showBackground = true)
@Composable
internal fun RepostFoldedLinePreview() {
    // The common preview config is prepared before the theme and font scale are read. foldState
    // starts as true, so the preview shows the button in its folded state with the show label.
    TPComposeUtil.prepareCommonPreviewConfig()
    val theme = Theme.currentTheme
    val fontScale = FontSize.composeFontScale
    val foldState = remember { mutableStateOf(true) }
    RepostFoldedLine(foldState, fontScale, theme, leftPadding = 24.dp)
}

/**
 * Draws the "Reposted by" line with the reposting user and the post's repost count. The boolean
 * passed in is true when the post's author DID equals myDid.
 */
@Composable
private fun RepostedByLine(
    fontScale: Float,
    leftPadding: Dp,
    post: FeedDefsFeedViewPost,
    myDid: String?,
    theme: Theme,
) {
    // Only reposts have a "reposted by" line
    val by = post.reason?.asReasonRepost?.by ?: return
    // A missing repost count is shown as 0.
    val repostCount = post.post.repostCount ?: 0
    val user: UniversalUser = by.toUniversalUser()
    UniversalRepostedByLine(
        fontScale,
        theme,
        leftPadding,
        repostCount,
        user,
        myDid == post.post.author?.did,
        "Reposted by ",
    )
}

/**
 * Shows the source app name through a format string, at 10 sp times fontScale in the date colour.
 */
@Composable
internal fun SourceAppArea(
    via: String,
    fontScale: Float,
    theme: Theme,
) {
    Text(
        text = stringResource(R.string.source_from, via),
        modifier = Modifier.padding(top = 1.dp),
        textAlign = TextAlign.Start,
        style =
            TextStyle(
                color = theme.dateTextColor.toColor,
                fontSize = (10 * fontScale).sp,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
    )
}

/**
 * Avatar drawn only after LazyBox's 30 ms delay. Until then, a spacer with the same size and
 * padding holds its place, so the row does not shift when the image appears.
 */
@Composable
internal fun UserIconArea(
    author: ActorDefsProfileViewBasic,
    onClickUserIcon: (ActorDefsProfileViewBasic) -> Unit,
    iconSize: Dp,
) {
    LazyBox(
        delayMillis = 30L,
        placeholderContent = {
            Spacer(
                modifier =
                Modifier
                    .size(iconSize)
                    .padding(4.dp),
            )
        },
        content = {
            val painter = TPComposeUtil.resolveUserIconPainter(author.avatar)
            Image(
                painter = painter,
                contentDescription = "icon of ${author.displayName}",
                modifier =
                with(TPComposeUtil) {
                    // A tap passes the author to onClickUserIcon, while a long press only prints a
                    // message. clipIfUseRoundedThumbnail is applied last, after the click
                    // handling.
                    Modifier
                        .size(iconSize)
                        .padding(4.dp)
                        .combinedClickable(
                            onLongClick = { println("ComposeListItemView: onLongClickIcon") },
                            onClick = {
                                println("ComposeListItemView: onClickIcon")
                                onClickUserIcon(author)
                            },
                        ).clipIfUseRoundedThumbnail()
                },
            )
        },
    )
}



/**
 * Clickable row with a search icon and a label that lead to user search. The 24 dp icon sits
 * centred in a box as large as the actual thumbnail size.
 */
@Composable
fun UserSearchLink(
    theme: Theme,
    onClick: () -> Unit,
) {
    @Suppress("DEPRECATION")
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(8.dp),
    ) {
        Box(modifier = Modifier.size(TPComposeUtil.rememberActualThumbnailSizeDp())) {
            TPComposeUtil.ImageByIconWithColor(
                iconWithColor = TPIcons.search,
                contentDescription = "search",
                modifier = Modifier.size(24.dp).align(Alignment.Center),
            )
        }
        // The label size is 13 sp times FontSize.composeFontScale, read directly here rather than
        // passed in.
        Text(
            text = stringResource(id = R.string.menu_search_user),
            style = TextStyle(
                color = theme.bodyTextColor.toColor,
                fontSize = 13.sp * FontSize.composeFontScale,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
        )
    }
}

/**
 * Appends the author's avatar as inline content scaled by iconImageSizeSp. The inline content id
 * is built from the display name, so two authors with the same display name get the same id, and a
 * missing display name gives "icon of null".
 */
fun AnnotatedString.Builder.appendUserIcon(
    inlineContentMap: MutableMap<String, InlineTextContent>,
    authorBasic: ActorDefsProfileViewBasic,
    iconImageSizeSp: Float
) {
    with(TPComposeUtil) { appendUserIcon(
        inlineContentMap = inlineContentMap,
        url = authorBasic.avatar,
        contentDescription = "icon of ${authorBasic.displayName}",
        inlineContentId = "icon of ${authorBasic.displayName}",
        scale = iconImageSizeSp
    ) }
}

/**
 * Turns post text and its rich text facets into an annotated string. Link, hashtag and mention
 * ranges get a string annotation and the URL style. A null text becomes empty, and null facets
 * leave the plain text as it is.
 */
fun createAnnotatedStringOfFacets(
    postText: String?,
    facets: List<RichtextFacet>?,
    theme: Theme
): AnnotatedString {
    return AnnotatedString.Builder().apply {
        val text = postText ?: ""
        append(text)
        // facet indices are byte offsets, so convert them to character indices
        val byteStringCounter = ByteStringCounter(text)
        // Every facet must have index, byteStart, byteEnd and features. If any of them is missing,
        // a NullPointerException ends the whole build.
        facets?.forEach { facet ->
            val byteStart = facet.index!!.byteStart!!
            // Facet offsets count UTF-8 bytes. In "日本 #tag", each of the first two characters
            // takes 3 bytes, so byteStart 7 becomes character index 3, where the "#" is.
            val start = byteStringCounter.indexFromByte(byteStart)
            val byteEnd = facet.index!!.byteEnd!!
            val end = byteStringCounter.indexFromByte(byteEnd)
            // A facet can carry several features over the same range. Each is handled on its own,
            // and continue skips only the current feature.
            for (feature in facet.features!!) {
                when (feature) {
                    is RichtextFacetLink -> {
                        val uri = feature.uri
                        if (uri == null) {
                            println("BodyArea: url is null (post.text: $postText)")
                            continue
                        }
                        // start and end may equal text.length because annotation ranges are
                        // end-exclusive. A value outside 0 to text.length is logged, and that
                        // feature is skipped.
                        if (start < 0 || start > text.length) {
                            println("BodyArea: start is out of range: $start (${text.length})")
                            continue
                        }
                        if (end < 0 || end > text.length) {
                            println("BodyArea: end is out of range: $end (${text.length})")
                            continue
                        }
                        // The link annotation holds the URI under "linkTag", the same value as
                        // LINK_TAG.
                        addStringAnnotation(
                            tag = "linkTag",
                            annotation = uri,
                            start = start,
                            end = end
                        )
                        with(TPComposeUtil) { addUrlStyle(theme, start, end) }
                    }
                    is RichtextFacetTag -> {
                        val hashtag = feature.tag
                        if (start < 0 || start > text.length) {
                            println("BodyArea: start is out of range: $start (${text.length})")
                            continue
                        }
                        if (end < 0 || end > text.length) {
                            println("BodyArea: end is out of range: $end (${text.length})")
                            continue
                        }
                        // The hashtag annotation stores feature.tag under "hashtagTag", the same
                        // value as HASHTAG_TAG.
                        addStringAnnotation(
                            tag = "hashtagTag",
                            annotation = hashtag,
                            start = start,
                            end = end
                        )
                        with(TPComposeUtil) { addUrlStyle(theme, start, end) }
                    }
                    is RichtextFacetMention -> {
                        // Mentions store the DID, not the handle, so a reader of "mentionTag" gets
                        // the account identifier.
                        val did = feature.did
                        if (did == null) {
                            println("BodyArea: did is null (post.text: $postText)")
                            continue
                        }
                        if (start < 0 || start > text.length) {
                            println("BodyArea: start is out of range: $start (${text.length})")
                            continue
                        }
                        if (end < 0 || end > text.length) {
                            println("BodyArea: end is out of range: $end (${text.length})")
                            continue
                        }
                        addStringAnnotation(
                            tag = "mentionTag",
                            annotation = did,
                            start = start,
                            end = end
                        )
                        with(TPComposeUtil) { addUrlStyle(theme, start, end) }
                    }
                    else -> {
                        // Unknown feature kinds leave their range unstyled and only print the
                        // feature type.
                        println("BodyArea: unsupported feature: ${feature.type}")
                    }
                }
            }
        }
    }.toAnnotatedString()
}

/**
 * Returns the icon and description for the follow relation between the viewer and the author. Both
 * follows give Mutual Follow, only the viewer following gives Following, only the author following
 * gives Followed, and neither, or a null author, gives null. A non-null following or followedBy
 * field counts as a follow.
 */
fun getMutualFollowMarkIconAndDescriptionPair(authorBasic: ActorDefsProfileViewBasic?): Pair<IconWithColor, String>? {
    if (authorBasic == null) return null

    val amIFollowing = authorBasic.viewer?.following != null
    val isFollowingMe = authorBasic.viewer?.followedBy != null

    val icon: IconWithColor?
    val description: String?
    if (amIFollowing && isFollowingMe) {
        icon = TPIcons.mutualFollow
        description = "Mutual Follow"
    } else if (amIFollowing) {
        icon = TPIcons.following
        description = "Following"
    } else if (isFollowingMe) {
        icon = TPIcons.followed
        description = "Followed"
    } else {
        icon = null
        description = null
    }

    // description is set in exactly the branches that set icon, so it is non-null whenever icon
    // is.
    return if (icon == null) null else Pair(icon, description!!)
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
    // The long-press lambda captures the unwrapped external, so the listener receives the record
    // rather than the card built from it.
    UniversalCardArea(
        external.getToUniversalCard(),
        maxWidth,
        theme,
        onClickLink,
        { onLongClickLinkArea(external) })
}

/**
 * Top-level screen for one Bluesky pane. It reads all UI data from the view model's flows and
 * sends every user action to model.listener.
 */
@Composable
fun BsTimelineFragmentScreen(modifier: Modifier = Modifier, model: BsTimelineFragmentViewModel) {
    // Reading redrawCount here makes the whole screen recompose on every new count the view model
    // emits, even when uiState itself has not changed. Until the first emission the value is 0.
    val redrawCount by model.redrawCount.collectAsState(0)
    // Logs each recomposition of the screen together with the count it saw.
    MyLog.dd("redrawCount[$redrawCount]")
    LaunchedEffect(redrawCount) {

    }
    // Remembered across recompositions and shared by the LazyColumn, the ScrollBar and the four
    // event collectors at the end. All of them therefore see and move the same scroll position.
    val listState = rememberLazyListState()

    // Each new UiState emission recomposes the screen. items is the list snapshot that the
    // LazyColumn below is built from.
    val uiState by model.uiState.collectAsState()
    val items = uiState.items
    // Read once per composition and passed down to the item renderers, so every row in one pass
    // uses the same theme.
    val theme = Theme.currentTheme
    // listener is read once per composition and captured by the search callbacks and row callbacks
    // below.
    val listener = model.listener
    // The current refreshing flag goes to PullRefreshBox, and a pull gesture calls
    // model.refresh().
    val isRefreshing by model.isRefreshing.collectAsState()
    // Haptics come from the composition local and are handed to the row renderers for long-press
    // feedback.
    val haptics = LocalHapticFeedback.current
    // Collected here so that a change in pinned feeds recomposes the FeedItem rows, which receive
    // the set of URIs.
    val pinnedFeedUris by model.pinnedFeedUris.collectAsState()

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
        if (model.paneInfo.type == PaneType.BS_SEARCH || model.paneInfo.type == PaneType.BS_SEARCH_USER) {
            // The search area exists only for the two search pane types. Other panes show the list
            // alone.
            val searchText = model.searchText
            // isOpenSearchAreaFirst is a function call, evaluated again on every recomposition of
            // this block.
            val openSearchAreaFirst = model.isOpenSearchAreaFirst()
            val requestFocusToSearchAreaEvent = model.requestFocusToSearchAreaEvent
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
            { model.refresh() },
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
                                data.status ?: return@item,
                                null,
                                uiState,
                                model,
                                index,
                                haptics,
                                0,
                                BsTimelineFragmentViewModel.CheckReadRepostResult.Show,
                            )
                        }

                        is BsUserListData -> item(key = data.key) {
                            // User rows get the theme and the list index for logging. Their colour
                            // label is worked out inside RenderUserItem.
                            RenderUserItem(data.user ?: return@item, theme, model, index, haptics)
                        }

                        is BsNotificationListData -> item(key = data.key) {
                            // Notifications go through RenderNotificationItem, which picks either
                            // a post layout or a notification layout by reason type.
                            RenderNotificationItem(data.notification ?: return@item, theme, uiState, model, index, haptics)
                        }

                        is BsFeedListData -> item(key = data.key) {
                            // Feed rows receive the pinned URIs so each row can tell whether its
                            // feed is pinned.
                            val feed = data.feed ?: return@item
                            // Whether the feed is pinned is a membership test of its URI in the
                            // collected set. listener::onClickFeed and listener::onClickFeedPinned
                            // are bound to the listener read above.
                            FeedItem(feed, feed.feed.uri in pinnedFeedUris, Modifier, listener::onClickFeed, listener::onClickFeedPinned)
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
        model::updateScrollPositionFromScreen,
        listState,
    )
    // Applies the scroll positions the view model emits onto listState, for example to restore a
    // saved position.
    TPComposeCollectListEvent.CollectScrollPositionToScreen(
        model.scrollPositionToScreen,
        listState,
    )
    // Moves listState when the view model emits a shift-up event.
    TPComposeCollectListEvent.CollectShiftUpLittleEvent(
        model.shiftUpLittleEvent,
        listState,
    )
    // Moves listState when the view model emits a shift-down event.
    TPComposeCollectListEvent.CollectShiftDownLittleEvent(
        model.shiftDownLittleEvent,
        listState,
    )
}

