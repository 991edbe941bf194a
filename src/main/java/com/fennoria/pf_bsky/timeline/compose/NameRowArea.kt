/*
 * Builds a timeline item's author row as one annotated string with inline icons. It holds an
 * optional mutual-follow mark and avatar, then the display name followed by a smaller handle in
 * the date colour, then an optional mute icon. The string and its inline-content map are built
 * together inside remember and handed, with the elapsed-time and refresh-progress arguments, to
 * TPComposeUtil.NameRowAreaWithText.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.fennoria.core_bsky.getDisplayNameOrHandle
import com.fennoria.core_bsky.getHandleWithoutDefaultDomain
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import java.util.Date

@Composable
fun NameRowArea(
    author: ActorDefsProfileViewBasic,
    pastTime: Date?,
    autoRefreshNextTime: Date? = null,
    onClickProgress: (() -> Unit)? = null,
    fontScale: Float,
    theme: Theme,
    nameColor: TPColor,
    showUserIcon: Boolean,
    showMutualIconMark: Boolean,
    showMuted: Boolean,
) {
    val displayNameOrHandle = author.getDisplayNameOrHandle()
    val avatar = author.avatar
    val dateTextColor = theme.dateTextColor
    // The pair is rebuilt only when one of these keys changes, including the author,
    // showUserIcon and showMutualIconMark read inside.
    val (inlineContent, annotatedString) = remember(
        author,
        showUserIcon,
        showMutualIconMark,
        displayNameOrHandle,
        avatar,
        dateTextColor,
        fontScale,
        showMuted,
    ) {
        // This map is shared with the append helpers, so each icon id placed in the text gets a
        // matching InlineTextContent entry.
        val inlineContentTmp = mutableMapOf<String, InlineTextContent>()
        val annotatedStringTmp = buildAnnotatedString {
            if (showMutualIconMark) {
                appendMutualFollowMark(author, inlineContentTmp)
            }
            if (showUserIcon) {
                appendUserIcon(inlineContentTmp, author, fontScale)
            }
            // A fixed label replaces both name and handle when the author's handle equals this
            // literal.
            if (author.handle == "missing.invalid") {
                append("Deleted Account") // このアカウントは使用されていません
            } else {
                append(author.getDisplayNameOrHandle())
                val handleName = author.getHandleWithoutDefaultDomain()
                if (handleName.isNotEmpty()) {
                    // The handle's size is the 12 sp base times fontScale, so fontScale 1.5 gives
                    // 18 sp. The TextUnit is rebuilt from the value and type, so it stays in sp.
                    val sizeSp = 12.sp
                    val sizeTmp = sizeSp.value * fontScale
                    val fontSizeForHandle = TextUnit(sizeTmp.sp.value, sizeTmp.sp.type)
                    withStyle(
                        SpanStyle(
                            color = theme.dateTextColor.toColor,
                            fontSize = fontSizeForHandle,
                            baselineShift = BaselineShift(0.1f),
                            fontFamily = TPComposeFontProvider.myFontFamily,
                        ),
                    ) {
                        append(" @$handleName")
                    }
                }
            }
            // The mute icon is sized in em, so it follows the surrounding text size, with 3 dp of
            // space before it and 2 dp after.
            if (showMuted) {
                val muteIconId = TPIcons.muteChat
                val muteIconSizeEm = 1.2.em
                with(TPComposeUtil) { appendIconInlineContent(
                    inlineContentTmp,
                    muteIconId,
                    "muted",
                    muteIconSizeEm,
                    Modifier.padding(
                        start = 3.dp,
                        end = 2.dp,
                    ),
                ) }
            }
        }
        Pair(inlineContentTmp, annotatedStringTmp)
    }
    // Only the text and its inline content are built here; the time, progress, scale and colour
    // arguments pass through unchanged.
    TPComposeUtil.NameRowAreaWithText(annotatedString, inlineContent, pastTime, autoRefreshNextTime, onClickProgress, fontScale, theme, nameColor)
}
