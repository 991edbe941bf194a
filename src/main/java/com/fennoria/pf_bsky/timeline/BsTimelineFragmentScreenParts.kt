/*
 * Parts of the merged BsTimelineFragmentScreen that no built code calls: its copies of BodyArea (with
 * its tap dispatcher) and NormalQuoteArea. The items draw the body and quotes with
 * timeline/compose/BodyArea.kt and NormalQuoteArea.kt; this BodyArea hands its long press to
 * handleUriAnnotationClick, which no file holds, so this file stays out of the build.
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
import B.l_2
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
 * Draws a post's body as text with tappable facets. The color depends on whose post it is and
 * whether it concerns the paging account. A tap goes through handleAnnotationClick, which falls
 * back to onClickHeader. A long press goes through handleUriAnnotationClick, which falls back to
 * onClickFooter. The tap and long press also receive the reply, repost, like, share and more
 * callbacks that the annotations are routed to.
 */
@Composable
private fun BodyArea(
    record: FeedPost?,
    viewer: ActorDefsProfileViewBasic?,
    status: FeedDefsPostView?,
    pagingKey: AccountId,
    theme: Theme,
    fontScale: Float,
    onClickReply: (String) -> Unit,
    onClickRepost: (String) -> Unit,
    onClickLike: (String) -> Unit,
    onClickShare: (String) -> Unit,
    onClickMore: (String) -> Unit,
    onClickHeader: (Offset, IntSize) -> Unit,
    onClickFooter: (Offset, IntSize) -> Unit,
    interactionSource: MutableInteractionSource,
) {
    // With no record nothing is drawn, so the caller's layout gets no body row at all.
    record ?: return
    // Rebuilt only when the text, the facets or the theme change.
    val annotatedText = remember(record.text, record.facets, theme) {
        // handleAnnotationClick looks up the tags "linkTag", "hashtagTag" and "mentionTag" in this
        // string, so facets must be stored under those tags to be tappable.
        record.text.createAnnotatedStringOfFacets(record.facets, theme)
    }
    // The branches are checked in order and the first match wins. A post written by the paging
    // account (viewer's did equal to pagingKey.rawValue) uses the own-post color even if it also
    // mentions or replies to that account. Only then are a mention in the record and a reply in
    // status checked; both give the mention color.
    val tweetBodyColor = if (viewer?.did == pagingKey.rawValue) {
        theme.mytweetTextColor.toColor
    } else if (Bsky4JUtil.isMentionToMe(record, pagingKey)) {
        theme.mentionTextColor.toColor
    } else if (Bsky4JUtil.isReplyToMe(status, pagingKey)) {
        theme.mentionTextColor.toColor
    } else {
        theme.bodyTextColor.toColor
    }

    val hapticFeedback = LocalHapticFeedback.current
    // The line height comes from the same scaled size as the font. A quote passes fontScale
    // already multiplied by 0.95, so both shrink together.
    val lineHeight = TPComposeUtil.calcLineHeight(13.sp * fontScale)
    val textStyle = TextStyle(
        color = tweetBodyColor,
        fontSize = 13.sp * fontScale,
        fontFamily = TPComposeFontProvider.myFontFamily,
        lineHeight = lineHeight,
    )

    // Both callbacks get the tapped character offset, the touch position and the text's size. The
    // offset selects the annotation, and the position and size are only passed on to the fallback.
    MyClickableText(
        text = annotatedText,
        modifier = Modifier
            .padding(top = 1.dp)
            .fillMaxWidth(),
        style = textStyle,
        onClick = { offset: Int, position: Offset, size: IntSize ->
            annotatedText.handleAnnotationClick(
                onClick = onClickHeader,
                offset = offset,
                position = position,
                size = size,
                onClickReply = onClickReply,
                onClickLike = onClickLike,
                onClickMore = onClickMore,
            )
        },
        onLongClick = { offset: Int, position: Offset, size: IntSize ->
            annotatedText.handleUriAnnotationClick(
                onClick = onClickFooter,
                offset = offset,
                position = position,
                size = size,
                hapticFeedback = hapticFeedback,
                onClickRepost = onClickRepost,
                onClickShare = onClickShare,
            )
        },
        interactionSource = interactionSource,
    )
}

// Dispatches a tap to the link, hashtag or mention under the offset; otherwise falls back to onClick.
private fun AnnotatedString.handleAnnotationClick(
    onClick: (Offset, IntSize) -> Unit,
    offset: Int,
    position: Offset,
    size: IntSize,
    onClickReply: (String) -> Unit,
    onClickLike: (String) -> Unit,
    onClickMore: (String) -> Unit,
) {
    // start and end both at offset match only annotations that cover that one character.
    // firstOrNull picks the first when several overlap.
    getStringAnnotations(tag = "linkTag", start = offset, end = offset).firstOrNull()?.let {
        println("linkAnnotation: ${it.item}")
        // A link's item goes to onClickReply. The return stops the hashtag and mention checks, so
        // a character that carries both a link and a hashtag acts as the link.
        onClickReply(it.item)
        return
    }
    getStringAnnotations(tag = "hashtagTag", start = offset, end = offset).firstOrNull()?.let {
        println("hashtagAnnotation: ${it.item}")
        // This is reached only when no link covers the offset. The hashtag's item goes to
        // onClickLike.
        onClickLike(it.item)
        return
    }
    getStringAnnotations(tag = "mentionTag", start = offset, end = offset).firstOrNull()?.let {
        println("mentionAnnotation: ${it.item}")
        // This is reached only when neither a link nor a hashtag covers the offset. The mention's
        // item goes to onClickMore.
        onClickMore(it.item)
        return
    }
    // Plain text with no annotation at the offset goes to the fallback with the touch position and
    // the text's size, not with any string.
    onClick(position, size)
}

/**
 * Draws a quoted post inside another post: a name row when the author is known, then the body at
 * 95% of the given font size. Only the plain tap and long-press fallbacks do anything; each passes
 * this view to onClickQuote or onLongClickQuote.
 */
@Composable
fun NormalQuoteArea(
  basic: ActorDefsProfileViewBasic?,
  view: FeedDefsPostView?,
  fontSize: Float,
  theme: Theme,
  interactionSource: MutableInteractionSource,
  onClickQuote: (FeedDefsPostView) -> Unit,
  onLongClickQuote: (FeedDefsPostView) -> Unit
  ) {
  // With no quoted view nothing is drawn, even if basic is given.
  if (view == null) {
    return
  }
  Column(modifier = Modifier.fillMaxWidth()) {
    // With no author the quote shows only its body, without a name row.
    if (basic != null) {
      // The quote's name row always shows the date and uses the title text color. It leaves out
      // the notification icon and the decorated avatar, at the same 95% size as the body.
      NameRowArea(
        basic,
        view.getCreatedAtAsDate(),
        fontSize = fontSize * 0.95f,
        theme = theme,
        nameColor = theme.titleTextColor,
        showDate = true,
        showNotificationIcon = false,
        showDecoAvatar = false
      )
    }
    // status is null and pagingKey is AccountId.DEFAULT, so the coloring checks run against the
    // default account rather than the timeline's account. The five empty lambdas make link,
    // hashtag and mention taps in a quote do nothing. The header fallback opens the quote, and the
    // footer fallback, reached from a long press, carries onLongClickQuote.
    BodyArea(
      view.getToFeedPost(),
      basic,
      null,
      AccountId.DEFAULT,
      theme,
      fontSize * 0.95f,
      {},
      {},
      {},
      {},
      {},
      { _, _ -> onClickQuote(view) },
      { _, _ -> onLongClickQuote(view) },
      interactionSource
    )
  }
}
