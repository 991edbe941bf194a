/*
 * Renders a post's text and its facet annotations as clickable, styled text, and routes taps and
 * long presses to the matching callbacks. The annotated string is built once for each text and
 * facet pair and then cached. Its colour depends on who wrote the post and whether the post
 * addresses the current account. Each press is resolved from the character under the finger by
 * checking for a link, then a hashtag, then a mention annotation, and only then falling back to
 * the whole-body handler.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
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
import com.fennoria.pf_bsky.timeline.createAnnotatedStringOfFacets
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost

@Composable
internal fun BodyArea(
    facets: FeedPost?,
    sender: ActorDefsProfileViewBasic?,
    post: FeedDefsPostView?,
    myAccountId: AccountId,
    theme: Theme,
    fontSizeFactor: Float,
    onClickTextLink: (String) -> Unit,
    onLongClickTextLink: (String) -> Unit,
    onClickHashtag: (String) -> Unit,
    onLongClickHashtag: (String) -> Unit,
    onClickScreenName: (String) -> Unit,
    onClickBody: (Offset, IntSize) -> Unit,
    onLongClick: (Offset, IntSize) -> Unit,
    interactionSource: MutableInteractionSource,
) {
    // Without a record to read, nothing is drawn and none of the callbacks can fire.
    val fp = facets ?: return
    // The cache is keyed on the text, the facet list and the theme, so a theme change rebuilds
    // the string with the new theme's facet colours.
    val annotatedString = remember(fp.text, fp.facets, theme) {
        createAnnotatedStringOfFacets(fp.text, fp.facets, theme)
    }

    // The first matching rule wins, so a post by the current account keeps the own-post colour
    // even if it also mentions or replies to that account. Mentions and replies to the account
    // share one colour.
    val bodyTextColor =
        if (sender?.did == myAccountId.rawValue) {
            theme.mytweetTextColor.toColor
        } else if (Bsky4JUtil.isMentionToMe(fp, myAccountId)) {
            theme.mentionTextColor.toColor
        } else if (Bsky4JUtil.isReplyToMe(post, myAccountId)) {
            theme.mentionTextColor.toColor
        } else {
            theme.bodyTextColor.toColor
        }
    val haptic = LocalHapticFeedback.current


    // Font size and line height scale together; for example, a factor of 1.5 gives 19.5sp text
    // with a line height calculated from 19.5sp.
    @Suppress("LocalVariableName")
    val bodyTextStyle =
        TextStyle(
            color = bodyTextColor,
            fontSize = 13.sp * fontSizeFactor,
            fontFamily = TPComposeFontProvider.myFontFamily,
            lineHeight = TPComposeUtil.calcLineHeight(13.sp * fontSizeFactor)
        )

    // offset is the index of the character that was pressed and is used only for annotation
    // lookups; position and size are passed straight through to the body callbacks.
    MyClickableText(
        text = annotatedString,
        textStyle = bodyTextStyle,
        modifier = Modifier
            .padding(top = 1.dp)
            .fillMaxWidth(),
        onClick = { offset, position, size ->
            fun checkLinkAnnotation(): Boolean {
                // This asks for annotations whose range covers the single pressed character and
                // takes the first one returned. Because links are checked first, a link wins over
                // any hashtag or mention range that overlaps it.
                val annotation =
                    annotatedString.getStringAnnotations("linkTag", offset, offset).firstOrNull()
                if (annotation != null) {
                    val url = annotation.item
                    println("linkAnnotation: $url")
                    onClickTextLink(url)
                    return true
                }
                return false
            }
            fun checkHashtagAnnotation(): Boolean {
                val annotation =
                    annotatedString.getStringAnnotations("hashtagTag", offset, offset).firstOrNull()
                if (annotation != null) {
                    val tag = annotation.item
                    println("hashtagAnnotation: $tag")
                    onClickHashtag(tag)
                    return true
                }
                return false
            }
            fun checkMentionAnnotation(): Boolean {
                val annotation =
                    annotatedString.getStringAnnotations("mentionTag", offset, offset).firstOrNull()
                if (annotation != null) {
                    val mention = annotation.item
                    println("mentionAnnotation: $mention")
                    // The mention's annotation item, as stored by createAnnotatedStringOfFacets,
                    // is passed to onClickScreenName.
                    onClickScreenName(mention)
                    return true
                }
                return false
            }
            if (checkLinkAnnotation()) return@MyClickableText
            if (checkHashtagAnnotation()) return@MyClickableText
            if (checkMentionAnnotation()) return@MyClickableText
            onClickBody(position, size)
        },
        onLongClick = { offset, position, size ->
            println("BodyArea: onLongClick($offset)")
            fun checkLinkAnnotation(): Boolean {
                // The long-press lookup uses the same order as the tap lookup, and only a link hit
                // triggers haptic feedback before its callback runs.
                val annotation =
                    annotatedString.getStringAnnotations("linkTag", offset, offset).firstOrNull()
                if (annotation != null) {
                    val url = annotation.item
                    println("onLongClick, linkAnnotation: $url")
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onLongClickTextLink(url)
                    return true
                }
                return false
            }
            fun checkHashtagAnnotation(): Boolean {
                val annotation =
                    annotatedString.getStringAnnotations("hashtagTag", offset, offset).firstOrNull()
                if (annotation != null) {
                    val tag = annotation.item
                    println("onLongClick, hashtagAnnotation: $tag")
                    // A hashtag long press produces no haptic feedback, unlike a link long press.
                    onLongClickHashtag(tag)
                    return true
                }
                return false
            }
            fun checkMentionAnnotation(): Boolean {
                val annotation =
                    annotatedString.getStringAnnotations("mentionTag", offset, offset).firstOrNull()
                if (annotation != null) {
                    val mention = annotation.item
                    println("onLongClick, mentionAnnotation: $mention")
                    // This returns true without calling any mention callback.
                    return true
                }
                return false
            }
            if (checkLinkAnnotation()) return@MyClickableText
            if (checkHashtagAnnotation()) return@MyClickableText
            // a mention is only logged; the long click on the body still follows
            checkMentionAnnotation()
            onLongClick(position, size)
        },
        interactionSource = interactionSource,
    )
}
