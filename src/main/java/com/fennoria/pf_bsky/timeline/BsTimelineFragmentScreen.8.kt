package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_bsky.toUniversalUser
import com.fennoria.core_compose.LazyBox
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.UniversalRepostedByLine
import com.fennoria.core_compose.toColor
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import com.fennoria.shared_core.universal_post.UniversalUser
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

/**
 * Shows the already-read repost label with a fold toggle. The caller owns foldState, and the
 * button only flips it.
 */
@Composable
private fun RepostFoldedLine(
    foldState: androidx.compose.runtime.MutableState<Boolean>,
    fontScale: Float,
    theme: Theme,
    leftPadding: Dp,
) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Indents by the caller's leftPadding plus 4dp so the label lines up with the content
        // column.
        Spacer(Modifier.width(4.dp + leftPadding).fillMaxWidth())
        Text(
            text = stringResource(R.string.already_read_repost),
            modifier = Modifier.padding(end = 8.dp),
            textAlign = TextAlign.Start,
            style =
            TextStyle(
                color = theme.readTextColor.toColor,
                fontSize = (12 * fontScale).sp,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
        )
        RepostFoldButton(
            folded = foldState.value,
            theme = theme,
            fontScale = fontScale,
        ) { foldState.value = !foldState.value }
    }
}

@Preview(showBackground = true)
@Composable
internal fun RepostFoldedLinePreview() {
    TPComposeUtil.prepareCommonPreviewConfig()
    val theme = Theme.currentTheme
    val fontScale = FontSize.composeFontScale
    // The preview starts folded.
    val foldState = remember { mutableStateOf(true) }
    RepostFoldedLine(foldState, fontScale, theme, leftPadding = 24.dp)
}

/**
 * Draws nothing unless the post's reason is a repost.
 */
@Composable
private fun RepostedByLine(
    fontScale: Float,
    leftPadding: Dp,
    post: FeedDefsFeedViewPost,
    myDid: String?,
    theme: Theme,
) {
    // Only reposts have a "reposted by" line
    val by = post.reason?.asReasonRepost?.by ?: return
    // A missing repost count is shown as 0.
    val repostCount = post.post.repostCount ?: 0
    val user: UniversalUser = by.toUniversalUser()
    // The final flag is true when the post's author has the signed-in user's did, comparing the
    // original author rather than the reposter.
    UniversalRepostedByLine(
        fontScale,
        theme,
        leftPadding,
        repostCount,
        user,
        myDid == post.post.author?.did,
        "Reposted by ",
    )
}

/**
 * Shows the source app name through the source_from string in the date color at 10sp times
 * fontScale.
 */
@Composable
internal fun SourceAppArea(
    via: String,
    fontScale: Float,
    theme: Theme,
) {
    Text(
        text = stringResource(R.string.source_from, via),
        modifier = Modifier.padding(top = 1.dp),
        textAlign = TextAlign.Start,
        style =
            TextStyle(
                color = theme.dateTextColor.toColor,
                fontSize = (10 * fontScale).sp,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
    )
}

@Composable
internal fun UserIconArea(
    author: ActorDefsProfileViewBasic,
    onClickUserIcon: (ActorDefsProfileViewBasic) -> Unit,
    iconSize: Dp,
) {
    // The placeholder has the same size and padding as the icon, so swapping in the image after
    // the delay does not shift the row.
    LazyBox(
        delayMillis = 30L,
        left = {
            Spacer(
                modifier =
                Modifier
                    .size(iconSize)
                    .padding(4.dp),
            )
        },
        right = {
            val painter = TPComposeUtil.resolveUserIconPainter(author.avatar)
            Image(
                painter = painter,
                contentDescription = "icon of ${author.displayName}",
                modifier =
                TPComposeUtil.clipIfUseRoundedThumbnail(
                    Modifier
                        .size(iconSize)
                        .padding(4.dp)
                        .combinedClickable(
                            onLongClick = { println("ComposeListItemView: onLongClickIcon") },
                            onClick = {
                                println("ComposeListItemView: onClickIcon")
                                onClickUserIcon(author)
                            },
                        ),
                ),
            )
        },
    )
}
