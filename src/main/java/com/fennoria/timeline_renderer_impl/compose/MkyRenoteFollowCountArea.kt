/*
 * Three composables that each build an annotated string and show it in one Text line at 10.5sp,
 * scaled by the user's font setting. Each draws nothing when its input is null or, for the simple
 * line, not positive. Every Text receives the same mutable map that was passed to the
 * TPComposeUtil and TPComposeEmojiUtil append helpers as its inlineContent. Any placeholders those
 * helpers register while the string is built are therefore resolved when the text is drawn.
 */
package com.fennoria.timeline_renderer_impl.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.fennoria.core.R as CoreResources
import com.fennoria.core_compose.TPComposeEmojiUtil
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.mst_core.toTPEmoji
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.displayName
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.public_resource.R
import misskey4j.entity.Emoji
import misskey4j.entity.User

@Composable
fun MkyRenoteLine(
    instanceName: InstanceName,
    showRenoteIcon: Boolean,
    user: User?,
    renoteCount: Long,
    emojiHelper: EmojiHelper?,
    emojiMap: Map<String, Emoji>?,
) {
    // This scale factor multiplies every sp, em and dp size below. At scale 1.0 the base text is
    // 10.5sp.
    val fontSize = FontSize.composeFontScale
    val theme = Theme.currentTheme
    // With a null user no Text is emitted at all.
    if (user != null) {
        // Uses the per-instance color label set for this user id. If that label is
        // LABEL_COLOR_NONE, it falls back to the theme's date text color.
        val nameColorByLabel = ColorLabel.getUserColor(instanceName, user.id)
            .takeIf { it != ColorLabel.LABEL_COLOR_NONE } ?: theme.dateTextColor
        val map = mutableMapOf<String, InlineTextContent>()
        val annotatedString = buildAnnotatedString {
            with(TPComposeUtil) {
                appendDrawableResourceInlineContent(map, CoreResources.drawable.twitter_retweet_mark, "renote", 1.2.em, Modifier.size(30.dp))
            }
            // The icon and its placeholder font size both grow with the scale times 1.3. At scale
            // 1.0 that gives 28.6dp and 1.56em.
            val userIconSize = (22.dp * fontSize * 1.3f)
            val defaultFontSize = 1.2.em * fontSize * 1.3f
            append(" ")
            with(TPComposeUtil) {
                appendUserIcon(map, user.avatarUrl, "icon of ${user.displayName}", "icon of ${user.displayName}", Modifier.size(userIconSize).clipIfUseRoundedThumbnail(), defaultFontSize, PlaceholderVerticalAlign.Bottom)
            }
            // A space at 6sp, scaled, leaves a narrower gap than a space in the 10.5sp base text.
            withStyle(style = SpanStyle(fontSize = 6.sp * fontSize)) {
                append(" ")
            }
            // Null emoji lists contribute nothing. The user's emojis come first, then every
            // emojiMap value.
            val tpEmojiList = user.emojis?.map { it.toTPEmoji } ?: listOf()
            val finalTPEmojiList = emojiMap?.values?.map { it.toTPEmoji } ?: listOf()
            with(TPComposeEmojiUtil) {
                // The localized "renoted by" text containing the display name goes through the
                // emoji builder with the combined list and the shared map, so emoji placeholders
                // land in the same map the Text reads.
                buildEmojiAnnotatedString(stringResource(
                        R.string.renoted_by_user,
                        user.displayName
                    ), emojiHelper, tpEmojiList + finalTPEmojiList, map, EmojiSizeType.Name)
            }
            // リノート数
            if (showRenoteIcon && renoteCount >= 2) {
                // Only counts of 2 or more are shown, and only when showRenoteIcon is true. A
                // count of 3 appends " (3", a narrow space, then "RN)".
                append(" ($renoteCount")
                withStyle(style = SpanStyle(fontSize = 6.sp * fontSize)) {
                    append(" ")
                }
                append("RN")
                append(")")
            }
        }
        // The map filled during building must be passed here, or the inline placeholders would
        // render empty.
        Text(
            text = annotatedString,
            modifier = Modifier.padding(top = 1.dp),
            textAlign = TextAlign.Start,
            inlineContent = map,
            style = TextStyle(
                fontSize = 10.5.sp * fontSize,
                fontFamily = TPComposeFontProvider.myFontFamily,
                color = nameColorByLabel.toColor,
            ),
        )
    }
}

@Composable
fun MkyFollowCountLine(
    user: User?,
) {
    val fontSize = FontSize.composeFontScale
    val theme = Theme.currentTheme
    // A null user draws nothing.
    if (user != null) {
        val map = mutableMapOf<String, InlineTextContent>()
        val annotatedString = buildAnnotatedString {
            // Each count is appended only when non-null. The space between them is always
            // appended, so with both counts null the line holds just one space.
            if (user.followingCount != null) {
                append(stringResource(R.string.profile_follows))
                append(":")
                append(user.followingCount.toString())
            }
            append(" ")
            if (user.followersCount != null) {
                append(stringResource(R.string.profile_followers))
                append(":")
                append(user.followersCount.toString())
            }
        }
        Text(
            text = annotatedString,
            modifier = Modifier.padding(top = 1.dp),
            textAlign = TextAlign.Start,
            inlineContent = map,
            style = TextStyle(
                fontSize = 10.5.sp * fontSize,
                fontFamily = TPComposeFontProvider.myFontFamily,
                color = Color(theme.dateTextColor.value),
            ),
        )
    }
}

@Composable
fun MkySimpleRenoteLine(
    renoteCount: Long,
) {
    val fontSize = FontSize.composeFontScale
    val theme = Theme.currentTheme
    // A zero or negative count draws nothing. A count of 5 yields the icon, a narrow space, "5"
    // and another narrow space.
    if (renoteCount > 0) {
        val map = mutableMapOf<String, InlineTextContent>()
        val annotatedString = buildAnnotatedString {
            with(TPComposeUtil) {
                appendDrawableResourceInlineContent(map, CoreResources.drawable.twitter_retweet_mark, "renote", 1.2.em, Modifier.size(30.dp))
            }
            withStyle(style = SpanStyle(fontSize = 6.sp * fontSize)) {
                append(" ")
            }
            append(renoteCount.toString())
            // This trailing narrow space ends the line after the number.
            withStyle(style = SpanStyle(fontSize = 6.sp * fontSize)) {
                append(" ")
            }

        }
        Text(
            text = annotatedString,
            modifier = Modifier.padding(top = 1.dp),
            textAlign = TextAlign.Start,
            inlineContent = map,
            style = TextStyle(
                fontSize = 10.5.sp * fontSize,
                fontFamily = TPComposeFontProvider.myFontFamily,
                color = Color(theme.dateTextColor.value),
            ),
        )
    }
}
