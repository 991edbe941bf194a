/*
 * Draws a video embed's thumbnail as an image that responds to taps and long presses, sized from
 * global configuration, and covers it with a translucent label when a sensitivity type is given.
 * The configured single-photo percentage and the layout type set an area height, which is a
 * fraction of the screen width left after padding. That height also sets the width of both the
 * image and the overlay. Both are drawn in one outer Box, so the overlay comes later and paints
 * over the thumbnail at the same height, width and vertical padding. The isRounded flag turns on
 * blur, while corner clipping follows a separate config flag.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fennoria.core_bsky.BsSensitiveType
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.Theme
import com.fennoria.domain.ThumbnailLayoutType
import com.fennoria.shared_core.R
import com.fennoria.shared_core.TPConfig
import work.socialhub.kbsky.model.app.bsky.embed.EmbedVideoView

/**
 * Tapping calls onClickVideo, and a long press gives haptic feedback before calling
 * onLongClickVideo.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VideoArea(
    video: EmbedVideoView,
    isRounded: Boolean,
    type: BsSensitiveType?,
    theme: Theme,
    heightRatio: Float,
    horizontalPadding: Dp,
    onClickVideo: () -> Unit,
    onLongClickVideo: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    val thumbnailLayoutType: ThumbnailLayoutType = TPConfig.thumbnailLayoutTypeValue
    // This is a whole percentage turned into a float, so a setting of 60 becomes 60f before the
    // division below.
    val height: Float = TPConfig.singlePhotoSizePercent.value.toFloat()
    val adjustedHeight: Float = when (thumbnailLayoutType) {
        // The FennoRiaOriginal layout uses half the configured size: at 60 percent the ratio is
        // 0.3 there and 0.6 in other layouts.
        ThumbnailLayoutType.FennoRiaOriginal -> height / 100 / 2
        else -> height / 100
    }
    // A configured size of zero draws nothing and returns before any layout runs.
    if (adjustedHeight == 0f) {
        return
    }

    // The placeholder image is only used in preview mode
    val placeholder = if (LocalInspectionMode.current) painterResource(R.drawable.ic_launcher) else null

    // The caller's padding and a fixed 16dp are taken off the screen width, so a 400dp screen with
    // 24dp padding leaves 360dp.
    val areaWidthDp = LocalConfiguration.current.screenWidthDp.dp - horizontalPadding - 16.dp

    val shape = RoundedCornerShape(8.dp)
    Box(Modifier.fillMaxWidth()) {
        // Blur is added to the image only, never to the overlay, and the edge treatment uses the
        // same 8dp rounded shape.
        val imageModifier = if (isRounded) Modifier.blur(16.dp, BlurredEdgeTreatment(shape)) else Modifier
        // With 360dp and a ratio of 0.6 this gives 216dp, and that value is later used as the
        // width too.
        val areaHeightDp = areaWidthDp * adjustedHeight
        val thumbnailHeightDp = if (thumbnailLayoutType == ThumbnailLayoutType.FennoRiaOriginal) {
            areaHeightDp
        } else {
            // Other layouts use three fifths of the height: 216dp gives 129.6dp tall by 216dp
            // wide, a landscape box. In FennoRiaOriginal, 360dp at 0.3 gives a 108dp square.
            areaHeightDp * 3 / 5
        }

        Column(
            Modifier
                .height(thumbnailHeightDp)
                .width(areaHeightDp)
                .padding(vertical = 4.dp)
        ) {
            Box {
                val thumbnail = video.thumbnail
                val alt = video.alt
                // Click handling comes after the optional blur and before the sizing, so the touch
                // area matches the thumbnail's size.
                val clickableModifier = imageModifier
                    .combinedClickable(
                        onLongClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onLongClickVideo()
                        },
                        onClick = {
                            onClickVideo()
                        },
                    )
                    .width(areaHeightDp)
                    .height(thumbnailHeightDp)
                AsyncImage(
                    model = thumbnail,
                    contentDescription = alt,
                    modifier = if (TPConfig.isThumbnailLayoutTypeRounded) clickableModifier.clip(shape) else clickableModifier,
                    placeholder = placeholder,
                    contentScale = ContentScale.Crop,
                )
                with(TPComposeUtil) {
                    // The video marker is drawn inside the same Box after the image, so it sits on
                    // top of the thumbnail.
                    VideoMarkArea(false)
                }
            }
        }

        // Overlay the sensitive content label on the thumbnail
        if (type != null) {
            val displayText = type.displayText
            // The overlay reuses thumbnailHeightDp and the 4dp vertical padding so it lines up
            // with the thumbnail column above.
            Column(
                Modifier
                    .fillMaxWidth()
                    .height(thumbnailHeightDp)
                    .padding(vertical = 4.dp)
            ) {
                val overlayModifier = Modifier
                    .height(thumbnailHeightDp)
                    .width(areaHeightDp)
                Box(
                    (if (TPConfig.isThumbnailLayoutTypeRounded) overlayModifier.clip(shape) else overlayModifier)
                        .background(Color(theme.bodyTextColor.value).copy(alpha = 0.5f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The font size scales with heightRatio, so a ratio of 1.5 turns 12sp into
                    // 18sp.
                    Text(
                        text = displayText,
                        textAlign = TextAlign.Center,
                        style = TextStyle(
                            color = Color(theme.bgColor.value).copy(alpha = 0.8f),
                            fontSize = 12.sp * heightRatio,
                            fontFamily = TPComposeFontProvider.myFontFamily,
                        ),
                    )
                }
            }
        }
    }
}
