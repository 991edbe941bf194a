/*
 * Builds the one-line texts drawn around a Mastodon status: who boosted it, and the boost and
 * follow counts. Each composable builds an AnnotatedString while filling a fresh map of inline
 * content; the boost mark drawable is registered there under the key "boost". The same map is then
 * passed to Text as inlineContent so its placeholders resolve. Both lines use 10.5sp times the
 * compose font scale, with 6sp spaces as narrow gaps.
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
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.displayNameOrUserName
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.mst_core.toTPEmoji
import com.fennoria.public_resource.R
import mastodon4j.api.entity.Account

/**
 * The boost line of a boosted status: the boost mark and the "boosted by" name (custom emojis drawn) in
 * the booster's label colour, and the boost count when shown and two or more. Nothing is drawn
 * without a booster. The Mastodon form of MkyRenoteLine.
 */
@Composable
fun MstBoostLine(
    instanceName: InstanceName,
    showBoostCount: Boolean,
    user: Account?,
    boostCount: Long,
    emojiHelper: EmojiHelper?,
) {
    val fontSize = FontSize.composeFontScale
    val theme = Theme.currentTheme
    if (user != null) {
        // The booster's label colour is used unless it is LABEL_COLOR_NONE, in which case the
        // theme's date colour is used.
        val nameColorByLabel = ColorLabel.getUserColor(instanceName, user.id)
            .takeIf { it != ColorLabel.LABEL_COLOR_NONE } ?: theme.dateTextColor
        // This map is filled by the builder calls below and must be the same one handed to Text,
        // or the mark and emojis would not be drawn.
        val map = mutableMapOf<String, InlineTextContent>()
        val annotatedString = buildAnnotatedString {
            with(TPComposeUtil) {
                // Appends the boost mark as an inline placeholder 1.2em wide and registers its
                // content in map.
                appendDrawableResourceInlineContent(map, CoreResources.drawable.twitter_retweet_mark, "boost", 1.2.em, Modifier.size(30.dp))
            }
            // This narrow 6sp space, scaled like the rest, separates the mark from the name.
            withStyle(style = SpanStyle(fontSize = 6.sp * fontSize)) {
                append(" ")
            }
            with(TPComposeEmojiUtil) {
                // The name goes into the localised "boosted by" string. The account's custom
                // emojis are converted and drawn inline at name size, and their content is added
                // to the same map.
                buildEmojiAnnotatedString(
                    stringResource(R.string.boosted_by_user, user.displayNameOrUserName),
                    emojiHelper,
                    user.emojis.map { it.toTPEmoji },
                    map,
                    EmojiSizeType.Name,
                )
            }
            // A count of 0 or 1 is left out. For example, boostCount 5 gives " (5 BT)", with a
            // narrow space before "BT".
            if (showBoostCount && boostCount >= 2) {
                append(" ($boostCount")
                withStyle(style = SpanStyle(fontSize = 6.sp * fontSize)) {
                    append(" ")
                }
                append("BT)")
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
                color = nameColorByLabel.toColor,
            ),
        )
    }
}

/**
 * The line under a status: the boost mark and count (when above zero), then the author's follow
 * and follower counts when user is given. Nothing is drawn when both are absent.
 */
@Composable
fun MstFollowCountLine(
    boostCount: Long,
    user: Account?,
) {
    val fontSize = FontSize.composeFontScale
    val theme = Theme.currentTheme
    // Returns early when there is nothing to draw; a negative count counts as no boosts.
    if (boostCount <= 0 && user == null) return
    val map = mutableMapOf<String, InlineTextContent>()
    val annotatedString = buildAnnotatedString {
        // For example, boostCount 3 and a user following 10 and followed by 20 gives: the mark, a
        // narrow space, "3 ", then "<follows>:10 <followers>:20".
        if (boostCount > 0) {
            with(TPComposeUtil) {
                appendDrawableResourceInlineContent(map, CoreResources.drawable.twitter_retweet_mark, "boost", 1.2.em, Modifier.size(30.dp))
            }
            withStyle(style = SpanStyle(fontSize = 6.sp * fontSize)) {
                append(" ")
            }
            append(boostCount.toString())
            append(" ")
        }
        if (user != null) {
            append(stringResource(R.string.profile_follows))
            append(":")
            append(user.followingCount.toString())
            append(" ")
            append(stringResource(R.string.profile_followers))
            append(":")
            append(user.followersCount.toString())
        }
    }
    // The whole line uses the theme's date colour, and the boost mark's content comes from map.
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
