/*
 * Renders one user profile as a list row. UserItem draws the themed background, a color label
 * strip and a padded column, and UserContentColumns fills that column with the avatar, a name line
 * and up to three lines of bio. Taps and long presses are detected on the inner Row, but the press
 * indication is drawn on UserItem's Column; both use the one MutableInteractionSource created in
 * UserItem, so the feedback covers the padded area. The name line is an annotated string whose
 * inline icon placeholders are registered in a map built alongside it and then passed to
 * NameRowAreaWithText.
 */
package com.fennoria.pf_bsky.timeline.composable

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import com.fennoria.pf_bsky.timeline.NameRowAreaWithText
import com.fennoria.pf_bsky.timeline.UserIconArea
import com.fennoria.shared_core.TPConfig
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic

@Composable
private fun UserContentColumns(
    composeModifier: Modifier,
    interactionSource: MutableInteractionSource,
    clickWithSpoilerHandling: () -> Unit,
    longClickWithSpoilerHandling: () -> Unit,
    onClickUserIcon: (ActorDefsProfileViewBasic) -> Unit,
    user: ActorDefsProfileView,
    theme: Theme,
    composeFontScale: Float,
    readIndicatorColor: TPColor,
) {
    val thumbnailSizeDip = TPConfig.thumbnailSizeDip.value.toInt()
    // Only the remainder modulo 1000 is used, so 48 stays 48.dp and 1048 also becomes 48.dp. The
    // value is recomputed only when thumbnailSizeDip changes.
    val iconSizeCompose = remember(thumbnailSizeDip) { (thumbnailSizeDip % 1000).dp }


    // indication is null here because UserItem's Column draws the indication from the same
    // interactionSource. Without a shared source, presses here would show no feedback.
    Row(
        modifier = composeModifier
            .fillMaxWidth()
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = clickWithSpoilerHandling,
                onLongClick = longClickWithSpoilerHandling
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        val userBasic = user.toUserBasic
        UserIconArea(
            userView = userBasic,
            onClickUserIcon = onClickUserIcon,
            imageSize = iconSizeCompose,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ニックネーム、（画像アイコンつき）
            val inlineContentList = mutableMapOf<String, InlineTextContent>()
            val nameAreaText = buildAnnotatedString {
                // [相互] アイコン
                val dp0 = 0.dp
                // appendMutualFollowMark uses this builder and the same map, so its mark comes
                // before the block and spam icons.
                appendMutualFollowMark(this, userBasic, inlineContentList, dp0)

                val blockingTag = "blocking"
                // The block icon appears only when viewer and its blocking value are both
                // non-null.
                if (user.viewer?.blocking != null) {
                    with(TPComposeUtil) {
                        appendIconInlineContent(inlineContentList, TPIcons.block, blockingTag, 1.0.em)
                    }
                }
                val spamTag = "spam"
                // `== true` turns null labels into false, so a user with no label list gets no
                // spam icon.
                if (user.labels?.any { it.`val` == "spam" } == true) {
                    with(TPComposeUtil) {
                        appendIconInlineContent(inlineContentList, TPIcons.spam, spamTag, 1.0.em)
                    }
                }

                // ニックネーム
                append(userBasic.getDisplayNameOrHandle())
                // The handle gets its own smaller style so it reads as secondary to the display
                // name. For example, a composeFontScale of 1.5 gives 18.sp. The baseline shift and
                // the date text color also apply only to this span.
                withStyle(
                    SpanStyle(
                        fontSize = 12.sp * composeFontScale,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                        baselineShift = BaselineShift(0.1f),
                        color = Color(theme.dateTextColor.value),
                    )
                ) {
                    // A leading space separates the handle from the display name.
                    append(" @"+userBasic.getHandleWithoutDefaultDomain())
                }
            }
            NameRowAreaWithText(
                nameAreaText,
                inlineContentList,
                null,
                composeFontScale,
                theme,
                readIndicatorColor,
            )

            // プロフィール
            val bioText = user.description ?: ""
            // weight(1f) lets the bio take the column's remaining height. Text past three lines is
            // clipped with no ellipsis.
            Text(
                modifier = Modifier.padding(start = 0.dp, top = 4.dp, end = 4.dp, bottom = 0.dp).weight(1f),
                text = bioText,
                style = TextStyle(
                    fontSize = 13.sp * composeFontScale,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                    color = Color(theme.bodyTextColor.value),
                ),
                overflow = TextOverflow.Clip,
                textAlign = TextAlign.Start,
                maxLines = 3,
            )
        }
    }
}

@Composable
fun UserItem(
    modifier: Modifier,
    user: ActorDefsProfileView,
    userColor: TPColor,
    theme: Theme,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onClickUserIcon: (ActorDefsProfileViewBasic) -> Unit,
) {
    val composeFontScale = FontSize.composeFontScale
    // The source is remembered so the same instance reaches both the click handler and the
    // indication across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // IntrinsicSize.Min sizes the row to its tallest child, so the background and the color label
    // stretch to the content's height.
    val bgModifier = TPComposeUtil.backgroundByColorAndGradient(
        modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        theme.bgColor,
        theme.bgGradDiffLevel,
        theme.customBg
    )
    Row(
        modifier = bgModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ){
        // TPColor.or decides between userColor and the theme's read text color. The result goes
        // only to the name row.
        val readIndicatorColor = userColor.or(theme.readTextColor)
        TPComposeUtil.ColorLabelArea(userColor, theme, 0)
        // The caller's modifier is applied here as well as to the background Row, and it is also
        // passed on as composeModifier to the inner Row.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .indication(
                    interactionSource = interactionSource,
                    indication = LocalIndication.current
                )
                .padding(top = 4.dp, start = 0.dp, end = 4.dp, bottom = 4.dp)
            ,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // onClick and onLongClick are passed straight through as the click and long-click
            // handlers.
            UserContentColumns(
                modifier,
                interactionSource,
                onClick,
                onLongClick,
                onClickUserIcon,
                user,
                theme,
                composeFontScale,
                readIndicatorColor,
            )
        }
    }

}
