package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentRecomposeScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.fennoria.core_bsky.BsSensitiveType
import com.fennoria.core_bsky.createdAtAsDate
import com.fennoria.core_bsky.displayNameOrHandle
import com.fennoria.core_bsky.handleWithoutDefaultDomain
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.domain.AccountId
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.toFeedPost
import com.fennoria.pf_bsky.timeline.compose.ImageArea
import com.fennoria.pf_bsky.timeline.compose.VideoArea
import com.fennoria.pf_bsky.timeline.compose.appendMutualFollowMark
import com.fennoria.shared_core.TPConfig
import java.util.Date
import java.util.LinkedHashMap
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalViewExternal
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImagesView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedVideoView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedViewUnion
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.com.atproto.label.LabelDefsLabel

@Composable
internal fun LogCompositions(msg: String) {
  if (TkConfig.debugMode) {
    // counts how often this composable is recomposed (debug builds only)
    val counter = remember { RecompositionCounter(0) }
    MyLog.d("BsTimelineFragmentScreen: " + msg + " " + counter.value + " " + currentRecomposeScope)
    // The logged count is taken before the increment, so the first composition logs 0.
    counter.value = counter.value + 1
  }
}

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
  // A null result means no sensitive label was found.
  val sensitiveType = BsSensitiveType.extract(labels)
  val isSensitive = sensitiveType != null
  // blur when all images are blurred, or when sensitive images are blurred and this one is sensitive
  val blur = TPConfig.displayAllImagesAsBlur.value ||
      (TPConfig.displaySensitiveImagesAsBlur.value && isSensitive)

  // Only image, video and external-card embeds are drawn. Any other type, including null, draws
  // nothing and is only logged.
  when (embed) {
    is EmbedImagesView -> {
      ImageArea(embed, blur, sensitiveType, theme, fontSize, mediaHeight, onClickImage, onLongClickImage)
    }
    is EmbedVideoView -> {
      VideoArea(embed, blur, sensitiveType, theme, fontSize, mediaHeight, onClickVideo, onLongClickVideo)
    }
    is EmbedExternalView -> {
      CardArea(embed, fontSize, theme, onClickLink, onLongClickCard)
    }
    else -> {
      println("MediaArea: unsupported media type: " + embed?.javaClass?.simpleName)
    }
  }
}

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
  val displayNameOrHandle = author.displayNameOrHandle
  val avatar = author.avatar
  val dateTextColor = theme.dateTextColor
  // The annotated text and its inline content map are cached together and rebuilt only when one of
  // these keys changes.
  val (inlineContentMap, text) = remember(displayNameOrHandle, avatar, dateTextColor, fontSize, showDecoAvatar) {
    // The appenders below register inline content under ids that the text refers to, so this map
    // must be filled in the same pass that builds the text.
    val inlineContentMap = LinkedHashMap<String, InlineTextContent>()
    val text = buildAnnotatedString {
      if (showNotificationIcon) {
        appendMutualFollowMark(author, inlineContentMap)
      }
      // The user icon is added only when showDate is set.
      if (showDate) {
        appendUserIcon(inlineContentMap, author, fontSize)
      }
      // Authors whose handle is exactly "missing.invalid" are shown as "Deleted Account", with no
      // display name or handle suffix.
      if (author.handle == "missing.invalid") {
        append("Deleted Account")
      } else {
        append(author.displayNameOrHandle)
        val handleWithoutDefaultDomain = author.handleWithoutDefaultDomain
        if (handleWithoutDefaultDomain.isNotEmpty()) {
          // The handle is drawn smaller, in the date color. For example, fontSize 1.2 gives 12 ×
          // 1.2 = 14.4sp.
          withStyle(
            SpanStyle(
              color = theme.dateTextColor.toColor,
              fontSize = 12.sp * fontSize,
              fontFamily = TPComposeFontProvider.myFontFamily,
              baselineShift = BaselineShift(0.1f)
            )
          ) {
            // The leading space keeps the handle apart from the display name.
            append(" @$handleWithoutDefaultDomain")
          }
        }
      }
      if (showDecoAvatar) {
        TPComposeUtil.appendIconInlineContent(
          this, inlineContentMap, TPIcons.muteChat,
          "muted", 1.2.em, Modifier.padding(start = 3.dp, end = 2.dp)
        )
      }
    }
    inlineContentMap to text
  }
  TPComposeUtil.NameRowAreaWithText(text, inlineContentMap, createdAt, indexedAt, onClickNote, fontSize, theme, nameColor)
}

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
  // Without a post view, nothing is drawn.
  if (view == null) {
    return
  }
  Column(modifier = Modifier.fillMaxWidth()) {
    // Without an author, the name row is skipped but the body is still drawn.
    if (basic != null) {
      // Quoted posts use 95% of the font size, so 1.0 becomes 0.95.
      NameRowArea(
        basic,
        view.createdAtAsDate,
        fontSize = fontSize * 0.95f,
        theme = theme,
        nameColor = theme.titleTextColor,
        showDate = true,
        showNotificationIcon = false,
        showDecoAvatar = false
      )
    }
    // Only click and long click do anything here, and both pass the whole quoted view instead of
    // their own arguments.
    BodyArea(
      view.toFeedPost,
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
