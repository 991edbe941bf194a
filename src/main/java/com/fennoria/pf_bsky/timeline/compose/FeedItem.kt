/*
 * Renders one tappable feed row: an avatar, a title and description column, and a pin toggle, all
 * styled from the current Theme and scaled by the font-size setting. A row tap and a pin-icon tap
 * each pass the same BsFeed to their own optional callback, and a null callback makes that tap do
 * nothing.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.FontSize
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.shared_core.util.SharedResourceUtil

@Composable
fun FeedItem(
    feed: BsFeed,
    pinned: Boolean,
    modifier: Modifier = Modifier,
    onClick: ((BsFeed) -> Unit)? = null,
    onPinClick: ((BsFeed) -> Unit)? = null,
) {
    // fontScale multiplies the avatar size and both text sizes. At 1.5 the avatar box is 54dp and
    // the title 21sp, while the pin icon stays at 48dp.
    val fontScale = FontSize.getComposeFontScale()
    val theme = Theme.currentTheme
    with(TPComposeUtil) {
        // clickable and the background come before padding(4.dp), so the padded margin is also
        // tappable and painted.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = modifier
                .fillMaxWidth()
                .clickable { onClick?.invoke(feed) }
                .backgroundByColorAndGradient(
                    theme.bgColor,
                    theme.bgGradDiffLevel,
                    theme.customBg
                )
                .padding(4.dp),
        ) {
            // size comes before padding, so the box is 36dp times fontScale and the picture 8dp
            // smaller (28dp at scale 1). clip follows padding, so the 10 percent rounding applies
            // to the inner picture.
            Image(
                modifier = Modifier
                    .size(36.dp * fontScale)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(10)),
                painter = resolveUserIconPainter(feed.feed.avatar),
                contentDescription = "icon of ${feed.feed.description}",
            )
            // weight(1f) gives this column all the width left over, which keeps the pin icon at
            // the right edge.
            Column(
                modifier = Modifier
                    .padding(8.dp)
                    .weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // The map is filled through appendIconInlineContent while the title is built, then
                // passed to Text as inlineContent, so both steps must use this same instance.
                val inlineContentMap = mutableMapOf<String, InlineTextContent>()
                val titleAnnotatedString = buildAnnotatedString {
                    // The title's pin mark follows feed.type, not the pinned argument that drives
                    // the toggle icon.
                    if (feed.type == BsFeed.Type.Pinned) {
                        appendIconInlineContent(inlineContentMap, TPIcons.pinned, "Pinned")
                    }
                    append(feed.feed.displayName)
                }
                Text(
                    modifier = Modifier
                        .fillMaxWidth(),
                    style = TextStyle(
                        color = Color(theme.bodyTextColor.value),
                        fontSize = 14.sp * fontScale,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                    ),
                    text = titleAnnotatedString,
                    inlineContent = inlineContentMap,
                )
                Text(
                    modifier = Modifier,
                    style = TextStyle(
                        color = Color(theme.dateTextColor.value),
                        fontSize = 10.sp * fontScale,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                    ),
                    text = buildAnnotatedString {
                        // The description and the like count go on separate lines, for example
                        // "Liked by 42 users".
                        append(feed.feed.description)
                        append("\n")
                        append("Liked by ")
                        append(feed.feed.likeCount.toString())
                        append(" users")
                    }
                )
            }
            // size(48.dp) precedes clickable and padding(12.dp), so taps hit the whole 48dp square
            // while the drawable fills the inner 24dp.
            Image(
                painter = painterResource(SharedResourceUtil.getPinnedDrawableResource(pinned, theme.isLightTheme)),
                contentDescription = if (pinned) "pinned" else "not pinned",
                modifier = Modifier
                    .size(48.dp)
                    .clickable {
                        println("pinned: $pinned")
                        onPinClick?.invoke(feed)
                    }
                    .padding(12.dp)
            )
            // Adds 8dp after the pin icon, on top of the row's own 4dp padding.
            Spacer(modifier = Modifier.width(8.dp))
        }
    }
}
