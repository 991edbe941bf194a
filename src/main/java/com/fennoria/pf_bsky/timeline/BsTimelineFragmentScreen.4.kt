package com.fennoria.pf_bsky.timeline

import B.l_2
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R

import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView

// ── 基本部品 ──────────────────────────────────────────────────────
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun NormalQuoteArea(
    basic: ActorDefsProfileViewBasic,
    view: FeedDefsPostView,
    size: Float,
    theme: Theme,
    modifier: l_2,
    onClick: (FeedDefsPostView) -> Unit,
    onLongClick: (FeedDefsPostView) -> Unit
) {
    // The border reuses the theme's read-text colour at 20% alpha, so it follows the theme and
    // stays faint against the quote text.
    val borderColor = theme.readTextColor.toColor
    // The click handler comes before border and padding, so taps and long presses register across
    // the whole box, padding included.
    Column(
        modifier = Modifier
            .combinedClickable(
                onClick = {
                    println("NormalQuoteArea: onClick")
                    onClick(view)
                },
                onLongClick = {
                    println("NormalQuoteArea: onLongClick")
                    onLongClick(view)
                },
            )
            .border(
                shape = RoundedCornerShape(4.dp),
                border = BorderStroke(
                    width = 1.dp,
                    color = borderColor.copy(alpha = 0.2f),
                ),
            )
            .padding(8.dp)

    ) {
        Row(modifier = Modifier) {
            // The avatar scales with size: at size 1.5 it is 32 × 1.5 = 48dp. It is pinned to the
            // top so it stays put when the text runs long.
            AsyncImage(
                model = basic.avatar,
                contentDescription = basic.displayName,
                modifier = Modifier
                    .align(Alignment.Top)
                    .size((32f * size).dp)
                    .HalfMask()
            )
            Spacer(modifier = Modifier.size(4.dp))
            // The name row and the body share this column, so both start after the avatar and its
            // 4dp gap.
            Column(modifier = Modifier) {
                Row(
                    modifier = Modifier
                        .padding(bottom = 4.dp)
                ) {
                    // 名前・ニックネーム
                    TPNameText(
                        name = basic.displayName ?: "",
                        username = basic.handle,
                        modifier = Modifier.weight(1f, fill = false),
                        scale = size,
                        authorColor = theme.quoteAuthorName,
                    )
                }
                Column(modifier = Modifier) {
                    // Tapping any link with a non-empty label opens the quoted post instead of
                    // following the link. An empty label is ignored.
                    TPText(
                        content = ParseRichTextBs.parseRichText(
                            view.record?.asFeedPost,
                            null
                        ),
                        fontSize = 14.sp,
                        scale = size,
                        modifier = Modifier.fillMaxWidth(),
                        onClickLink = { label, _ -> if (label.isNotEmpty()) onClick(view) },
                        onLongClick = onLongClick,
                        contentColor = theme.quoteText,
                        view = view,
                    )

                    (view.filterEmbeds?.get(1) as? AppBskyEmbed)?.let { embed ->
                        ImagesOrVideoOrExternalEmbed(
                            embed = List(1) { embed },
                            ogc = view,
                            modifier = Modifier.height((85f * size).dp),
                            onClick = { image ->
                                onClick(view)
                            },
                            onLongClick = onLongClick,
                        )
                    }
                }
            }
        }
    }
}


/**
 * Shows the pinned marker, ending the icon at angle + 4dp when there is room.
 */
@Composable
private fun PinnedLine(
    scale: Float,
    angle: Dp,
    view0: FeedDefsFeedViewPost,
    theme: Theme,
    name: InstanceName,
) =
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The space before the icon is angle + 4dp minus the icon size. With angle 24dp and scale
        // 1 that is 28 − 18 = 10dp. At scale 2 the icon is 36dp, which exceeds 28dp, so no spacer
        // is added.
        val size = 18.dp * scale
        val floor = angle + 4.dp
        val padding = floor - size
        if (padding > 0.dp) {
            Spacer(modifier = Modifier.width(padding).fillMaxWidth())
        }

        TPComposeUtil.ImageByIconWithColor(
            TPIcons.pinnedTweet,
            "Pinned",
            modifier = Modifier.size(size)
        )

        // The label's font scales with the same factor as the icon.
        Text(
            text = stringResource(R.string.pinned_post),
            modifier = Modifier,
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = theme.readTextColor.toColor,
                fontSize = 12.sp * scale,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
        )
    }
