package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_compose.MyClickableText
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.domain.AccountId
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.TPDateTimeUtil
import java.util.Date
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost

@Composable
fun ArchivedDateDialog(
    theme: Theme,
    fontScale: Float,
    createdAt: Date?,
    indexedAt: Date?,
    onDismissDialog: () -> Unit,
) {
    // The dialog is not shown at all unless both dates are known, since the message quotes both of
    // them.
    if (createdAt == null) return
    if (indexedAt == null) return
    AlertDialog(
        onDismissRequest = onDismissDialog,
        confirmButton = {
            TextButton(onClick = onDismissDialog) {
                Text(text = TextButtonLabel)
            }
        },
        title = {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title take the rest of the row's width after its start
                // padding.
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
    // A post with no record draws nothing.
    record ?: return
    // Rebuilt only when the text or facets change. The theme is not a key, so the cached string
    // keeps the colours of the theme it was first built with.
    val annotatedText = remember(record.text, record.facets) {
        record.text.createAnnotatedStringOfFacets(record.facets, theme)
    }
    // The first match wins: the account's own post comes first, then a mention of it, then a reply
    // to it. Mentions and replies share one colour.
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
    // Line height comes from the same scaled size as fontSize, so the spacing follows the user's
    // scale. For example, a fontScale of 1.5 feeds 19.5sp into the calculation.
    val lineHeight = TPComposeUtil.calcLineHeight(13.sp * fontScale)
    val textStyle = TextStyle(
        color = tweetBodyColor,
        fontSize = 13.sp * fontScale,
        fontFamily = TPComposeFontProvider.myFontFamily,
        lineHeight = lineHeight,
    )

    // A tap and a long press go to separate handlers. Only the long press is given haptic
    // feedback.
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
    // Passing the tapped offset as both start and end selects only the annotations that cover that
    // character. Link, then hashtag, then mention are tried in that order, and each returns early,
    // so one tap fires at most one callback.
    getStringAnnotations(tag = "linkTag", start = offset, end = offset).firstOrNull()?.let {
        println("linkAnnotation: ${it.item}")
        onClickReply(it.item)
        return
    }
    getStringAnnotations(tag = "hashtagTag", start = offset, end = offset).firstOrNull()?.let {
        println("hashtagAnnotation: ${it.item}")
        onClickLike(it.item)
        return
    }
    getStringAnnotations(tag = "mentionTag", start = offset, end = offset).firstOrNull()?.let {
        println("mentionAnnotation: ${it.item}")
        onClickMore(it.item)
        return
    }
    // A tap outside every annotation gets the on-screen position and size instead of an annotation
    // item.
    onClick(position, size)
}
