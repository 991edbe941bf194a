/*
 * Draws one row of a user list: a colour-labelled column with the avatar, a name line with inline
 * status icons and handle, and up to three lines of profile description. UserItem creates one
 * MutableInteractionSource and shares it between two layers. The outer column draws the ripple
 * through indication. The inner row handles click and long click through combinedClickable and has
 * no indication of its own, so a press anywhere on the row ripples across the whole labelled
 * column.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.fennoria.core_bsky.getDisplayNameOrHandle
import com.fennoria.core_bsky.getHandleWithoutDefaultDomain
import com.fennoria.core_bsky.toUserBasic
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.FontSize
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.pf_bsky.timeline.UserIconArea
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic

@Composable
internal fun UserItem(
    modifier: Modifier,
    user: ActorDefsProfileView,
    userColor: TPColor,
    theme: Theme,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onClickUserIcon: (profileView: ActorDefsProfileViewBasic) -> Unit,
) {
    // Read once and passed down so that the handle and description text scale by the same factor.
    val fontScale = FontSize.composeFontScale
    // remember keeps the same source across recompositions, so the column and the row stay tied to
    // one stream of press events.
    val interactionSource = remember { MutableInteractionSource() }
    TPComposeUtil.ColorLabelColumn(
        userColor = userColor,
        theme = theme,
        backgroundColor = theme.bgColor,
        0,
        columnModifier = Modifier
            .indication(interactionSource, LocalIndication.current) // リップルを出す
            .padding(start = 0.dp, top = 4.dp, end = 4.dp, bottom = 4.dp), // start,top,end,bottom
        content = {
            val readTextColorInUse: TPColor = userColor.or(theme.readTextColor)
            UserContentColumns(
                modifier, interactionSource, onClick, onLongClick, onClickUserIcon,
                user, theme,
                fontScale, readTextColorInUse,
            )
        },
    )
}

/**
 * Builds the clickable row: the avatar on the left, then a column holding the name line and the
 * description.
 */
@Composable
private fun UserContentColumns(
    modifier: Modifier,
    interactionSource: MutableInteractionSource,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onClickUserIcon: (profileView: ActorDefsProfileViewBasic) -> Unit,
    view: ActorDefsProfileView,
    theme: Theme,
    fontScale: Float,
    readTextColorInUse: TPColor,
) {
    val actualThumbnailSizeDp = TPComposeUtil.rememberActualThumbnailSizeDp()
    // The indication is null here because the outer column already draws the ripple from the same
    // interaction source. A second indication would add a ripple confined to the row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Converted to the basic profile form because the icon area, the follow mark and the name
        // helpers all take that type.
        val profile = view.toUserBasic
        // アイコンエリア
        UserIconArea(profile, onClickUserIcon, actualThumbnailSizeDp)

        // コンテント
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The append helpers fill this map while the annotated string is built. Each inline
            // placeholder they insert needs its entry here, so the map goes to NameRowAreaWithText
            // together with the string.
            val inlineContentMap: MutableMap<String, InlineTextContent> = mutableMapOf()
            val labels = view.labels
            // 名前の行
            // 名前エリア
            val buildAnnotatedString = buildAnnotatedString {
                // フォロー関係
                appendMutualFollowMark(profile, inlineContentMap, 0.dp, )
                // ブロックしている場合
                if (view.viewer?.blocking != null) {
                    // The block icon shows whenever the viewer state holds any blocking value. A
                    // missing viewer or a null blocking value shows no icon.
                    with(TPComposeUtil) { appendIconInlineContent(inlineContentMap, TPIcons.block, "blocking", 1.0.em) }
                }
                // スパム
                if (labels?.any { it.`val` == "spam" } == true) {
                    // Only a label whose value is exactly "spam" adds this icon. A null label list
                    // adds none.
                    with(TPComposeUtil) { appendIconInlineContent(inlineContentMap, TPIcons.spam, "spam", 1.0.em) }
                }
                append(profile.getDisplayNameOrHandle())
                // The handle is drawn in the date colour at 12sp times the font scale and raised
                // slightly. For example, a scale of 1.2 gives 14.4sp.
                withStyle(
                    SpanStyle(
                        color = Color(theme.dateTextColor.value), fontSize = 12.sp * fontScale,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                        baselineShift = BaselineShift(0.1f)
                    )
                ) {
                    // The leading space and @ keep the handle visually apart from the display name
                    // on the same line.
                    append(" @" + profile.getHandleWithoutDefaultDomain())
                }
            }
            // The description follows below the name line. A null description shows as empty text,
            // and longer text is cut to three lines with an ellipsis.
            TPComposeUtil.NameRowAreaWithText(
                annotatedString = buildAnnotatedString,
                inlineContentMap = inlineContentMap,
                date = null,
                scale = fontScale,
                theme = theme,
                nameColor = readTextColorInUse,
            )

            // Descriptionエリア
            Text(
                text = view.description ?: "",
                modifier = Modifier
                    .padding(top = 4.dp, end = 4.dp)
                    .weight(1f),
                style = TextStyle(
                    color = Color(theme.bodyTextColor.value), fontSize = 13.sp * fontScale,
                    fontFamily = TPComposeFontProvider.myFontFamily
                )
                , textAlign = TextAlign.Start,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
        }

    }
}
