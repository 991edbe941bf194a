/*
 * Renders the embedded record of a Bluesky post as a bordered quote box, choosing its content from
 * the runtime type of an EmbedRecordViewUnion. QuoteArea is the entry point: it draws the frame,
 * then hands off to NormalQuoteArea for quoted posts, FeedView for feed generators, ListView for
 * lists, or QuoteAreaSimpleNotice for muted, deleted, blocked and detached records. One
 * MutableInteractionSource is created per quote box and passed down to the inner clickable pieces,
 * so presses inside them drive the indication drawn on the outer box. Clicks leave this file only
 * through the callback parameters.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fennoria.core_bsky.toBsPost
import com.fennoria.core_compose.MyClickableText
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.toColor
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.public_resource.R as PublicResourceR
import jp.quasatro.util.MyLog
import androidx.compose.ui.graphics.Color
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordViewBlocked
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordViewDetached
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordViewNotFound
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordViewRecord
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordViewUnion
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsGeneratorView
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView

/**
 * Cases are tested in a fixed order and the first match wins; any record type not listed falls
 * through to a plain line of its type name. Every text size is a base size multiplied by
 * fontScale, so 12 at fontScale 1.5 gives 18sp.
 */
@Composable
fun QuoteArea(
        record: EmbedRecordViewUnion,
        isMuted: Boolean,
        fontScale: Float,
        theme: Theme,
        onClickQuote: (FeedDefsPostView) -> Unit,
        onLongClickQuote: (FeedDefsPostView) -> Unit,
        onClickFeed: (BsFeed) -> Unit,
        onClickList: (GraphDefsListView) -> Unit,
        onClickTextLink: (String) -> Unit,
) {
    // Remembered so that the same source survives recomposition; the outer Box and the inner
    // clickable children all share it.
    val interactionSource = remember { MutableInteractionSource() }

    // The outer clickable has an empty onClick and exists to attach LocalIndication to the shared
    // interactionSource. Taps on the padding only show feedback, while presses on the inner
    // content show on the whole box. The first padding sits outside the border and the second
    // inside it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                top = 4.dp
            )
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = {
                }
            )
            .border(
                width = 0.5.dp,
                color = Color.Gray,
                shape = RoundedCornerShape(4.dp),
            )
            .padding(
                PaddingValues(8.dp)
            )
    ) {
        // The author is required to be non-null in this branch, because it is passed to both
        // toBsPost and NormalQuoteArea.
        if (record is EmbedRecordViewRecord) {
            // When the record value is not a FeedPost, view stays null and NormalQuoteArea
            // receives only the author.
            val post = record.value as? FeedPost
            val view = if (post != null) {
                post.toBsPost(
                    uri = record.uri,
                    cid = record.cid,
                    author = record.author!!,
                )
            } else {
                null
            }
            // The muted check runs after the conversion, so view is built even when only the muted
            // notice is shown.
            if (isMuted) {
                QuoteAreaSimpleNotice(
                    stringResource(id = PublicResourceR.string.bsky_quote_muted),
                    fontScale,
                    theme,
                )
            } else {
                // Click and long-click callbacks are passed by name straight through; this
                // function adds no logic of its own to a quoted post tap.
                NormalQuoteArea(
                    record.author!!,
                    view,
                    fontScale,
                    theme,
                    interactionSource,
                    onClickQuote = onClickQuote,
                    onLongClickQuote = onLongClickQuote,
                )
            }
        } else if (record is FeedDefsGeneratorView) {
            FeedView(
                view = record,
                fontScale = fontScale,
                theme = theme,
                onClick = {
                    MyLog.dd("QuoteArea: FeedDefsGeneratorView: onClick")
                    onClickFeed(BsFeed(
                        cid = record.cid!!,
                        feed = record,
                        type = BsFeed.Type.Normal,
                    ))
                },
                interactionSource = interactionSource,
            )
        } else if (record is GraphDefsListView) {
            ListView(
                view = record,
                fontScale = fontScale,
                theme = theme,
                onClick = {
                    MyLog.dd("QuoteArea: GraphDefsListView: onClick")
                    onClickList(it)
                },
                interactionSource = interactionSource,
            )
        } else if (record is EmbedRecordViewNotFound) {
            QuoteAreaSimpleNotice(
                stringResource(id = PublicResourceR.string.bsky_quote_post_deleted),
                fontScale,
                theme,
            )
        } else if (record is EmbedRecordViewBlocked) {
            // This is the only notice that reacts to taps. Its own indication is null, so the
            // outer box draws the feedback through the shared source.
            QuoteAreaSimpleNotice(
                stringResource(id = PublicResourceR.string.bsky_quote_blocked),
                fontScale,
                theme,
                modifier = Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick@{
                        MyLog.dd("QuoteArea: EmbedRecordViewBlocked: onClick")
                        // A blocked record without a uri makes the tap a no-op instead of calling
                        // onClickTextLink.
                        val uri = record.uri ?: return@onClick
                        onClickTextLink(uri)
                    }
                )
            )
        } else if (record is EmbedRecordViewDetached) {
            QuoteAreaSimpleNotice(
                stringResource(id = PublicResourceR.string.bsky_quote_detached),
                fontScale,
                theme,
            )
        } else {
            // Fallback for union members that have no case above: it shows the raw record.type
            // string in the notice style.
            Text(
                text = record.type,
                style = TextStyle(
                    color = theme.dateTextColor.toColor,
                    fontSize = (12 * fontScale).sp,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                ),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Lays out a list card: an optional avatar above three lines of styled text. Tapping the avatar or
 * any part of the text calls onClick with the same view.
 */
@Composable
private fun ListView(
    view: GraphDefsListView,
    fontScale: Float,
    theme: Theme,
    onClick: ((GraphDefsListView) -> Unit)? = null,
    interactionSource: MutableInteractionSource,
) {
        Column(
        modifier = Modifier
            .fillMaxWidth()
    ) {

        // With no avatar, no image or empty space is drawn and the text starts at the top.
        view.avatar?.let {
            // The avatar gets its own clickable with its default indication, separate from the
            // shared interactionSource used by the text below.
            AsyncImage(
                model = it,
                contentDescription = "",
                modifier = Modifier
                    .size(48.dp)
                    .then(
                    Modifier
                        .clickable(
                            onClick = {
                                println("ListView: onClickImage")
                                onClick?.invoke(view)
                        },
                    )
                )
                    .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop
            )
        }

        val annotatedString = remember(
            view.name,
            view.creator.handle,
            view.description,
            theme,
            fontScale,
        ) {
            // Builds up to three lines. The name uses the base style from MyClickableText, the
            // creator line is 11sp in dateTextColor, and the description is 10sp in
            // titleTextColor. For a list named "Cats" by alice.bsky.social with no description,
            // the result is "Cats\nList by @alice.bsky.social\n".
            buildAnnotatedString {
                append(view.name)
                append("\n")
                withStyle(
                    style = SpanStyle(
                        color = theme.dateTextColor.toColor,
                        fontSize = (11 * fontScale).sp,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                    )
                ) {
                    append("List by @" + view.creator.handle)
                }
                // This newline is appended whether or not a description follows, so a list without
                // one ends in a trailing newline.
                append("\n")
                view.description?.let {
                    withStyle(
                        style = SpanStyle(
                            color = theme.titleTextColor.toColor,
                            fontSize = (10 * fontScale).sp,
                            fontFamily = TPComposeFontProvider.myFontFamily,
                        )
                    ) {
                        append(it)
                    }
                }
            }
        }

        // The offset, tag and annotation are ignored, so a tap anywhere on the text opens the
        // list, and long presses do nothing.
        MyClickableText(
            text = annotatedString,
            modifier = Modifier.padding(horizontal = 4.dp),
            textStyle = TextStyle(
                color = theme.bodyTextColor.toColor,
                fontSize = (12 * fontScale).sp,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
            onClick = { offset, tag, annotation ->
                onClick?.invoke(view)
            },
            onLongClick = { offset, tag, annotation ->
                // ignore
            },
            interactionSource = interactionSource,
        )
    }
}

/**
 * Feed generator card: text only, with the display name, the creator handle and an optional like
 * count. A tap anywhere on the text calls onClick with the same view.
 */
@Composable
private fun FeedView(
        view: FeedDefsGeneratorView,
        fontScale: Float,
        theme: Theme,
        onClick: ((FeedDefsGeneratorView) -> Unit)? = null,
        interactionSource: MutableInteractionSource,
) {
    // The cache is keyed on the three fields the text reads from view plus theme and fontScale, so
    // a change to any of them rebuilds the string.
    val annotatedString = remember(
            view.displayName,
            view.creator?.handle,
            view.likeCount,
            theme,
            fontScale,
    ) {
        buildAnnotatedString {
            append(view.displayName)
            append("\n")
            withStyle(
                    style = SpanStyle(
                            color = theme.dateTextColor.toColor,
                            fontSize = (11 * fontScale).sp,
                            fontFamily = TPComposeFontProvider.myFontFamily,
                    )
            ) {
                // Uses a safe call on creator, so this line is always appended even when creator
                // is null.
                append("Feed by @" + view.creator?.handle)
            }
            append("\n")
            // A missing likeCount is treated as 0. Both 0 and negative values skip the line, so
            // only positive counts show. For example, 5 gives "Liked by 5 users".
            val likeCount = view.likeCount ?: 0
            if (likeCount > 0) {
                withStyle(
                        style = SpanStyle(
                                color = theme.dateTextColor.toColor,
                                fontSize = (10 * fontScale).sp,
                                fontFamily = TPComposeFontProvider.myFontFamily,
                        )
                ) {
                    append("Liked by $likeCount users")
                }
            }
        }
    }
    // Unlike ListView, the base style here uses titleTextColor, so the display name is drawn in
    // that colour.
    MyClickableText(
            text = annotatedString,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                    color = theme.titleTextColor.toColor,
                    fontSize = (12 * fontScale).sp,
                    fontFamily = TPComposeFontProvider.myFontFamily,
            ),
            onClick = { offset, tag, annotation ->
                onClick?.invoke(view)
            },
            onLongClick = { offset, tag, annotation ->
                // ignore
            },
            interactionSource = interactionSource,
    )
}

/**
 * Single centred line in the date text colour at 12sp times fontScale. The optional modifier lets
 * a caller such as the blocked case add click handling without changing the text style.
 */
@Composable
fun QuoteAreaSimpleNotice(
        text: String,
        fontScale: Float,
        theme: Theme,
        modifier: Modifier = Modifier,
) {
    Text(
            text = text,
            modifier = modifier,
            style = TextStyle(
                    color = theme.dateTextColor.toColor,
                    fontSize = (12 * fontScale).sp,
                    fontFamily = TPComposeFontProvider.myFontFamily,
            ),
            textAlign = TextAlign.Center,
    )
}
