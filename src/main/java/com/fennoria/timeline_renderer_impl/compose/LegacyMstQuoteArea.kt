/*
 * Draws the quoted post inside a Mastodon status as a tappable box with a rounded border.
 * QuoteBoxForAndroidViewCompat builds the frame and hosts any content it is given.
 * LegacyMstQuoteArea fills that frame with one of three bodies, checked in order: the mute reason,
 * then the blocking notice, and otherwise the author row, the plain text and a media thumbnail.
 * The font scale and theme are read once per composition and passed down to each part.
 */
package com.fennoria.timeline_renderer_impl.compose

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_compose.BlockingText
import com.fennoria.core_compose.MuteReasonText
import com.fennoria.core_compose.QuoteMedia
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPHtmlUtil
import mastodon4j.api.entity.Status

/**
 * The bordered, tappable box the quote areas are drawn in.
 */
@Composable
fun QuoteBoxForAndroidViewCompat(
    interactionSource: MutableInteractionSource,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    // Modifier order matters here. The first padding lies outside the click and border area, so
    // that 4dp top/right gap is not tappable. The border wraps the same area as the click, and the
    // last padding spaces the content in from the border.
    Box(
        modifier = Modifier.fillMaxWidth()
            .padding(0.dp, 4.dp, 4.dp, 0.dp)
            .clickable(interactionSource = interactionSource, indication = LocalIndication.current) { onClick() }
            .border(0.5.dp, Color.DarkGray, RoundedCornerShape(4.dp))
            .padding(6.dp, 2.dp, 6.dp, 4.dp),
        content = content,
    )
}

/**
 * The quoted status of a Mastodon post: the author's name row, the text and the first picture;
 * a mute reason or "blocking" in their place when the post is muted or its author blocked.
 */
@Composable
fun LegacyMstQuoteArea(
    status: Status,
    unread: Boolean,
    emojiHelper: EmojiHelper?,
    mediaEntities: List<RenderMediaEntity>,
    muteResult: MuteCheckResult,
    onClickQuoteArea: () -> Unit,
    isBlockingUserForStatus: Boolean,
    instanceName: InstanceName,
) {
    val scale = FontSize.composeFontScale
    val theme = Theme.currentTheme
    // Unread posts use the theme's body colour, and read ones use its read text colour.
    val bodyTextColor = if (unread) theme.bodyTextColor else theme.readTextColor
    // remember keeps one interaction source across recompositions, so press state survives a
    // redraw.
    val interactionSource = remember { MutableInteractionSource() }
    QuoteBoxForAndroidViewCompat(interactionSource, onClickQuoteArea) {
        // The mute check comes first, so a muted post by a blocked author shows the mute reason,
        // not the blocking text.
        if (muteResult != MuteCheckResult.None) {
            MuteReasonText(muteResult, scale, theme)
        } else if (isBlockingUserForStatus) {
            BlockingText(scale, theme)
        } else {
            Column(modifier = Modifier.padding(2.dp)) {
                // With a null account the name row is skipped, but the text and media still show.
                status.account?.let { account ->
                    LegacyMstNameRowArea(
                        user = account,
                        textSizeHorizontalMultipliers = 0.8f * scale,
                        theme = theme,
                        emojiHelper = emojiHelper,
                        userColor = ColorLabel.getUserColor(instanceName, account.id).or(theme.titleTextColor),
                    )
                }
                // Top alignment keeps the thumbnail level with the first text line.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // The HTML content becomes plain text with trailing whitespace trimmed. It is
                    // cut to 10 lines with an ellipsis, at 11sp times the scale (scale 1.2 gives
                    // 13.2sp). weight(1f) gives the text whatever width the media leaves.
                    Text(
                        text = TPHtmlUtil.fromHtmlCompatWithTrimTrailingWhitespace(status.content).toString(),
                        modifier = Modifier.weight(1f).padding(top = 1.dp),
                        textAlign = TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 10,
                        style = TextStyle(
                            color = Color(bodyTextColor.value),
                            fontSize = 11.sp * scale,
                            fontFamily = TPComposeFontProvider.myFontFamily,
                        ),
                    )
                    // Thumbnails appear only when multiPhotoSizePercent is above zero and at least
                    // one media entity exists, so a setting of 0 turns them off.
                    if (TPConfig.multiPhotoSizePercent.value > 0 && mediaEntities.isNotEmpty()) {
                        Spacer(modifier = Modifier.width(4.dp))
                        // The image is blurred when all images are set to blur, or when the post
                        // is sensitive and the sensitive-blur setting is on.
                        QuoteMedia(
                            mediaEntities,
                            TPConfig.displayAllImagesAsBlur.value || (status.isSensitive && TPConfig.displaySensitiveImagesAsBlur.value)
                        )
                    }
                }
            }
        }
    }
}
