/*
 * Renders one UniversalPost as a Compose row: a color-label strip on the left, then the post
 * itself. UniversalPostView reads the theme and font scale once and picks a background from the
 * post's mention and reply flags. It hands these values down as parameters to PostView and the
 * private areas, so every part of the post uses the same values. PostView stacks an optional
 * reposted-by line, the user icon, and a column of name, text, media, quote and card areas, and
 * draws the caller's content in a Box layered over them. Body taps go through tapEx on that
 * column, and picture taps are forwarded through onClickPicture.
 */
package com.fennoria.core_compose

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.shared_core.universal_post.IconResOrUrl
import com.fennoria.shared_core.universal_post.UniversalPost
import com.fennoria.shared_core.universal_post.UniversalUser

import java.util.Date

/**
 * Public entry point; the caller's modifier is placed first in the chain, ahead of the width,
 * intrinsic height and background set here.
 */
@Composable
fun UniversalPostView(
    post: UniversalPost,
    modifier: Modifier = Modifier,
    onClickBody: (Float) -> Unit = {},
    onLongClickBody: (Float) -> Unit = {},
    onClickPicture: (Int) -> Unit = {},
    content: @Composable BoxScope.() -> Unit = {}
) {
    // Computed once and reused for the icon, the reposted-by line, the image area and tapEx, so
    // all of them share one thumbnail width.
    val thumbnailSizeDp: Dp =
        TPComposeUtil.rememberActualThumbnailSizeDp()

    val fontScale = FontSize.getComposeFontScale()
    val theme = Theme.currentTheme
    // A reply to me or a mention of me gets the mention background, but never on my own post; for
    // example, isReplyToMe true with isMyPost true falls through to theme.bgColor. Both flag
    // branches yield the same color.
    val backgroundColor = if (post.isReplyToMe && !post.isMyPost) {
        theme.bgMentionColor
    } else if (post.isMentionToMe && !post.isMyPost) {
        theme.bgMentionColor
    } else {
        theme.bgColor
    }
    // IntrinsicSize.Min gives the Row a bounded height equal to the height of its content, instead
    // of leaving the height open.
    val backgroundModifier = modifier
        .fillMaxWidth()
        .height(IntrinsicSize.Min)
        .background(backgroundColor.toColor)
    Row(
        modifier = backgroundModifier,
        verticalAlignment = Alignment.Top
    ) {
        // A user without a label falls back to LABEL_COLOR_NONE. Despite its name, bgColor holds
        // theme.readTextColor, and it is only the other operand of or here.
        val userColor = post.user.userColor ?: ColorLabel.LABEL_COLOR_NONE
        val bgColor = theme.readTextColor
        val textColor = userColor.or(bgColor)

        TPComposeUtil.LegacyColorLabelArea(userColor, theme, 0)

        // A fresh Modifier is passed because the caller's modifier was already used on the outer
        // Row and must not be applied twice.
        PostView(
            Modifier,
            thumbnailSizeDp,
            onClickBody,
            onLongClickBody,
            onClickPicture,
            post,
            fontScale,
            theme,
            textColor,
            content
        )
    }
}

/**
 * The Box keeps the thumbnail width even when url is null, so the text column starts at the same
 * offset with or without an icon.
 */
@Composable
fun UniversalUserIcon(
    thumbnailSize: Dp,
    url: IconResOrUrl?,
    userName: String,
    onClick: () -> Unit = {}
) {
    Box(modifier = Modifier.width(thumbnailSize)) {
        when (url) {
            null -> {
            }
            is IconResOrUrl.IconRes -> {
                // Resource icons get an empty content description and no click handler; onClick is
                // wired only for URL icons.
                TPComposeUtil.ImageByIconRes(
                    url.resId,
                    "",
                    with(TPComposeUtil) {
                        Modifier
                            .size(thumbnailSize)
                            .padding(4.dp)
                            .clipIfUseRoundedThumbnail()
                    }
                )
            }
            is IconResOrUrl.IconUrl -> {
                // At runtime no placeholder is given, so the slot stays empty until the image is
                // loaded.
                val inspectionMode = LocalInspectionMode.current
                AsyncImage(
                    model = url.url,
                    contentDescription = "icon of $userName",
                    placeholder = if (inspectionMode) {
                        // Placeholder is shown only in inspection mode
                        painterResource(id = com.fennoria.shared_core.R.drawable.ic_launcher)
                    } else null,
                    contentScale = ContentScale.Crop,
                    modifier = with(TPComposeUtil) {
                        // The 4dp padding sits inside the fixed size, so the drawn image is the
                        // thumbnail minus 8dp; a 48dp thumbnail shows a 40dp image. Clipping comes
                        // after the padding, so it shapes only that inner area.
                        Modifier
                            .size(thumbnailSize)
                            .padding(4.dp)
                            .clipIfUseRoundedThumbnail()
                    }
                        .clickable { onClick() }
                )
            }
        }
    }
}

@Composable
private fun PostView(
    modifier: Modifier,
    thumbnailSize: Dp,
    onClickBody: (Float) -> Unit,
    onLongClickBody: (Float) -> Unit,
    onClickPicture: (Int) -> Unit,
    post: UniversalPost,
    fontScale: Float,
    theme: Theme,
    textColor: TPColor,
    content: @Composable BoxScope.() -> Unit
) {
    run {
        // The remembered source survives recomposition. tapEx receives it, and the indication on
        // the enclosing Box draws its press feedback, so feedback covers the whole Box, content
        // overlay included.
        val interactionSource = remember { MutableInteractionSource() }
        val indication = LocalIndication.current
        Box(
            modifier
                .height(IntrinsicSize.Min)
                .fillMaxWidth()
                .indication(interactionSource, indication)
        ) {
            // The start padding is zero, so the icon column sits directly against the label area
            // drawn before PostView.
            Column(
                modifier = with(TPComposeUtil) {
                    Modifier.tapEx(
                        thumbnailSize,
                        onClickBody,
                        onLongClickBody,
                        interactionSource
                    )
                }
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // This single-branch when acts as an if. RepostedByLine relies on it, because that
                // function dereferences repostedBy with !!.
                when {
                    post.repostedBy != null -> {
                        RepostedByLine(fontScale, thumbnailSize, post, theme)
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    run {
                        UniversalUserIcon(
                            thumbnailSize,
                            post.user.icon,
                            post.user.name
                        )
                    }
                    // The Box fills the rest of the row, so content() can be layered over the name
                    // and body column.
                    Box(modifier = Modifier.fillMaxSize()) {
                        val paddingModifier = Modifier
                            .fillMaxWidth()
                            .padding(4.dp)
                        Column(
                            modifier = paddingModifier
                        ) {
                            NameArea(
                                post,
                                fontScale,
                                theme,
                                textColor
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            BodyArea(
                                post,
                                theme,
                                fontScale
                            )
                            // onClickPicture is the only caller callback forwarded to the image
                            // area; the trailing lambda is a no-op.
                            UniversalImageArea(
                                post.mediaEntities,
                                false,
                                null,
                                theme,
                                fontScale,
                                thumbnailSize,
                                onClickPicture,
                                {}
                            )
                            // QuoteArea returns without emitting anything when quotedPost is null,
                            // so a post without a quote adds no space here.
                            run {
                                QuoteArea(
                                    post.quotedPost,
                                    theme,
                                    fontScale
                                )
                            }
                            run {
                                UniversalCardArea(
                                    post.card,
                                    fontScale,
                                    theme,
                                    {},
                                    {}
                                )
                            }
                        }
                        // It is emitted after the Column in the same Box, so it draws on top of
                        // the post content.
                        content()
                    }
                }
            }
        }
    }
}

@Composable
private fun NameArea(
    post: UniversalPost,
    fontScale: Float,
    theme: Theme,
    textColor: TPColor
) {
    run {
        // The name keeps the default style and is followed by " @screenName" in the date color at
        // 12sp times fontScale. For example, "SampleApp" and "sampleapp" at scale 1.5 become
        // "SampleApp @sampleapp" with an 18sp suffix. An empty screen name drops the suffix
        // entirely.
        val nameWithOption = buildAnnotatedString {
            append(post.user.name)

            val screenName = post.user.screenName
            if (screenName.isNotEmpty()) {
                withStyle(style = SpanStyle(
                    color = theme.dateTextColor.toColor,
                    fontSize = 12.sp.times(fontScale),
                    fontFamily = TPComposeFontProvider.myFontFamily,
                    baselineShift = BaselineShift(0.1f)
                )) {
                    append(" @$screenName")
                }
            }
        }
        // An empty map and two nulls are passed; only the built text, the date and the styling
        // values come from the post.
        TPComposeUtil.NameRowAreaWithText(
            nameWithOption,
            mapOf(),
            post.date,
            null,
            null,
            fontScale,
            theme,
            textColor
        )
    }
}

/**
 * The !! throws NullPointerException if repostedBy is null; PostView calls this only after
 * checking it.
 */
@Composable
fun RepostedByLine(fontScale: Float, thumbnailSize: Dp, post: UniversalPost, theme: Theme) {
    UniversalRepostedByLine(
        fontScale,
        theme,
        thumbnailSize,
        post.repostCount,
        post.repostedBy!!,
        post.isMyPost,
        post.repostedByPrefix,
    )
}

@Composable
private fun BodyArea(
    post: UniversalPost,
    theme: Theme,
    fontScale: Float
) {
    run {
        // My own post wins first, so a post of mine that also mentions me still uses
        // mytweetTextColor. A mention and a reply both map to mentionTextColor.
        val bodyColor = if (post.isMyPost) {
            theme.mytweetTextColor.toColor
        } else if (post.isMentionToMe) {
            theme.mentionTextColor.toColor
        } else if (post.isReplyToMe) {
            theme.mentionTextColor.toColor
        } else {
            theme.bodyTextColor.toColor
        }
        // The color is set both as a parameter and in the style; Text uses the explicit color
        // parameter when it is specified. The line height is derived from the same scaled 13sp
        // size.
        Text(
            text = post.text,
            color = bodyColor,
            style = TextStyle(
                color = bodyColor,
                fontSize = 13.sp.times(fontScale),
                fontFamily = TPComposeFontProvider.myFontFamily,
                lineHeight = TPComposeUtil.calcLineHeight(13.sp.times(fontScale))
            ),
        )
    }
}

/**
 * A quote shows only the name and body; no media, card or reposted-by line is drawn for it. For a
 * null post the function returns before remember runs, so it emits nothing.
 */
@Composable
fun QuoteArea(
    post: UniversalPost?,
    theme: Theme,
    fontScale: Float
) {
    if (post == null) return
    val interactionSource = remember { MutableInteractionSource() }
    QuoteBox(
        interactionSource = interactionSource
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The text color comes from the quoted user's own label, not from the outer post's
            // user.
            val userColor = post.user.userColor ?: ColorLabel.LABEL_COLOR_NONE
            NameArea(
                post,
                fontScale,
                theme,
                userColor.or(theme.readTextColor)
            )
            BodyArea(
                post,
                theme,
                fontScale
            )
        }
    }
}

@Preview
@Composable
fun UniversalPostViewPreview() {
    TPComposeUtil.prepareCommonPreviewConfig()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
    ) {
        // The id comes from the current time, so each preview render builds a post with a new id.
        // All flags are false, so the plain bgColor and bodyTextColor branches are used.
        val post = UniversalPost(
            id = "${System.currentTimeMillis()}",
            user = UniversalUser(
                "SampleApp",
                "sampleapp",
                icon = IconResOrUrl.IconRes(
                    com.fennoria.shared_core.R.drawable.logo_fennoria512
                )
            ),
            text = "SampleAppのプレビュー投稿です。",
            date = Date(),
            isMyPost = false,
            isMentionToMe = false,
            isReplyToMe = false
        )
        // onClickPicture is left out, so the default no-op applies. The border goes in through the
        // caller modifier, at the head of UniversalPostView's chain.
        UniversalPostView(post = post,
            modifier = Modifier.border(1.dp, Color.Gray, RoundedCornerShape(8.dp)),
            onClickBody = {},
            onLongClickBody = {},
            content = {})
    }
}
