/*
 * Renders a post's link card as one bordered, rounded row. It shows an optional square thumbnail,
 * then a column with the title, an optional description and the link's host. Every size is
 * multiplied by scale, so the card grows with the user's text scale. The colours come from the
 * theme passed in, not the current one. The tap and long-press handlers sit on the whole row.
 */
package com.fennoria.core_compose

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fennoria.domain.Theme
import com.fennoria.shared_core.universal_post.UniversalCard

/**
 * A link card: the thumbnail, when there is one, beside the title, description and host, in a
 * rounded frame. A tap hands the card's URL to onClick; a long press calls onLongClick. A null
 * card draws nothing.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun UniversalCardArea(
    card: UniversalCard?,
    scale: Float,
    theme: Theme,
    onClick: (url: String) -> Unit,
    onLongClick: () -> Unit,
) {
    // When there is no card, nothing is emitted at all, so the post gets no empty frame or extra
    // padding.
    if (card == null) return

    // The clip and the border share this shape, so the border traces the clipped corners.
    val shape = RoundedCornerShape(8.dp)
    // combinedClickable comes after clip, so the press ripple stays inside the rounded corners.
    // The tap lambda reads card.url from the card, which is already checked to be non-null.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(shape)
            .border(1.dp, theme.listDividerColor.toColor, shape)
            .combinedClickable(onLongClick = onLongClick, onClick = { onClick(card.url) }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The property is copied to a local val so that Kotlin can smart-cast it to non-null
        // inside the if.
        val thumbnailUrl = card.thumbnailUrl
        // Without a thumbnail, the text column starts at the left edge of the frame.
        if (thumbnailUrl != null) {
            // The square side is 64dp times scale, so a scale of 1.5 gives a 96dp square. Crop
            // fills the square and trims the image's longer side.
            AsyncImage(
                model = thumbnailUrl,
                contentDescription = card.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(64.dp * scale),
            )
        }
        // The text sizes step down from 13 to 12 to 11 sp, each times scale, so the three lines
        // keep their proportions.
        Column(modifier = Modifier.padding(8.dp)) {
            // The title is capped at two lines and ends with an ellipsis, so a long title cannot
            // stretch the card.
            Text(
                text = card.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    color = theme.bodyTextColor.toColor,
                    fontSize = 13.sp * scale,
                    fontWeight = FontWeight.Bold,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                ),
            )
            // An empty description is skipped entirely, so no blank line is left between the title
            // and the host.
            if (card.description.isNotEmpty()) {
                // The description may run to three lines before it is ellipsized.
                Text(
                    text = card.description,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(
                        color = theme.bodyTextColor.toColor,
                        fontSize = 12.sp * scale,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                    ),
                )
            }
            // The host tells where the link goes; a URL without one shows as given.
            Text(
                text = Uri.parse(card.url).host ?: card.url,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    color = theme.dateTextColor.toColor,
                    fontSize = 11.sp * scale,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                ),
            )
        }
    }
}
