/*
 * Renders a post's media thumbnails as a tappable image block, sized from TPConfig settings, with
 * an optional translucent text overlay. UniversalImageArea turns the configured size percent and
 * the image count into a width fraction and derives a pixel width from the screen width. It then
 * picks a tile arrangement by image count and by whether the layout type is FennoRiaOriginal.
 * SquareLayout4Images draws the two-by-two grid used for four images, and for three in
 * FennoRiaOriginal. Every tile goes through MyAsyncImage, which loads the thumbnail URL and
 * applies the rounded clip. Click and long-click callbacks receive the tile's index in the images
 * list.
 */
package com.fennoria.core_compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import coil.compose.AsyncImage
import com.fennoria.domain.Theme
import com.fennoria.domain.ThumbnailLayoutType
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.R
import com.fennoria.shared_core.TPConfig

/**
 * Draws nothing when the list is empty or when the configured percent gives a rate of zero. The
 * image tiles and the overlay are stacked children of one Box, so the overlay row must use the
 * same height and vertical padding as the tile row to line up over it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun UniversalImageArea(
    images: List<RenderMediaEntity>,
    blurImages: Boolean,
    overlayText: String?,  // 画像の上に重ねて表示するテキスト (null なら表示しない)
    theme: Theme,
    textScale: Float,
    paddingDp: Dp,
    onClickImage: (Int) -> Unit,  // position
    onLongClickImage: (Int) -> Unit,  // position
) {
    if (images.isEmpty()) return  // 画像なし
    // 1. 画像サイズ決定
    val thumbnailLayoutType = TPConfig.thumbnailLayoutTypeValue
    // This rate is the fraction of rowWidth given to the image block. FennoRiaOriginal halves the
    // single-photo percent and doubles the multi-photo percent, then trims 5%. Single at 100 gives
    // 0.475, and multi at 50 gives 0.95. Other layouts use percent/100 for one image and twice
    // that for several, so multi at 50 gives 1.0.
    val percentageRate = if (thumbnailLayoutType == ThumbnailLayoutType.FennoRiaOriginal) {
        val rate = if (images.size == 1) {
            TPConfig.singlePhotoSizePercent.value.toFloat() / 100 / 2
        } else {
            TPConfig.multiPhotoSizePercent.value.toFloat() * 2 / 100
        }
        rate * 0.95f
    } else {
        val percent = if (images.size == 1) {
            TPConfig.singlePhotoSizePercent.value.toFloat()
        } else {
            TPConfig.multiPhotoSizePercent.value.toFloat() * 2
        }
        percent / 100
    }
    // A size percent of 0 yields a rate of exactly 0, so that setting turns the block off. The
    // overlay text is skipped too, because this return comes before it.
    if (percentageRate == 0f) return  // 表示なし
    // 2. プレビュー表示用のプレースホルダー
    val localPlaceHolder = if (LocalInspectionMode.current) {
        painterResource(R.drawable.ic_launcher)
    } else {
        null
    }
    // 3. 画像の表示領域サイズ
    val columnWidth = LocalConfiguration.current.screenWidthDp.dp - paddingDp
    // 4. 行の画像表示領域サイズ
    val rowWidth = columnWidth - 16.dp
    Box(
        modifier = Modifier
            .fillMaxWidth()
    ) {
        // When enabled, the blur is the base of every tile modifier, the blank grey cell included,
        // so clickable, size and clip are chained after it. The edge treatment confines the blur
        // to an 8dp rounded shape.
        val imageModifier = if (blurImages) {
            Modifier.blur(16.dp, BlurredEdgeTreatment(RoundedCornerShape(8.dp)))
        } else {
            Modifier
        }
        // Worked number: a 400dp screen with paddingDp 60 gives a 340dp column and a 324dp row. A
        // single image at percent 100 then gets rate 1.0 and 324dp in other layouts, or 0.475 and
        // about 154dp in FennoRiaOriginal.
        val imageWidth = rowWidth * percentageRate
        // Declared without a value, so each branch of the when must assign it exactly once. The
        // overlay below reads it to match the tiles' height.
        val imageHeight: Dp
        // 5. タイルの配置
        when (images.size) {
            1 -> {
                // FennoRiaOriginal shows a single image square. Other layouts use a 5:3 landscape
                // box, so 324dp wide gives about 194dp high.
                imageHeight = if (thumbnailLayoutType == ThumbnailLayoutType.FennoRiaOriginal) {
                    imageWidth
                } else {
                    3 * imageWidth / 5
                }
                Row(
                    modifier = Modifier
                        .height(imageHeight)
                        .width(imageWidth)
                        .padding(vertical = 4.dp)
                ) {
                    // The Row and the image get the same size, so the single tile fills its row.
                    // Both callbacks receive index 0.
                    MyAsyncImage(
                        entity = images[0],
                        localPlaceHolder = localPlaceHolder,
                        modifier = imageModifier
                            .combinedClickable(
                                onLongClick = { onLongClickImage(0) },
                                onClick = { onClickImage(0) }
                            )
                            .width(imageWidth)
                            .height(imageHeight)
                    )
                }
            }
            2 -> {
                // Height is half the block width, so two side-by-side tiles come out roughly
                // square. For example, 300dp wide gives 150dp high and about 150dp per tile before
                // the 2dp gap and the 4dp vertical padding.
                imageHeight = imageWidth / 2.0f
                Row(
                    modifier = Modifier
                        .width(imageWidth)
                        .height(imageHeight)
                        .padding(vertical = 4.dp)
                ) {
                    val count = images.size
                    // In a Row, each unweighted child is measured against the width still left, so
                    // a fraction of 1/(count - index) gives equal shares. With two tiles in 300dp,
                    // the first takes 1/2 (150dp) and the second takes 1/1 of the 150dp left. The
                    // end padding sits inside each share as a 2dp gap.
                    images.forEachIndexed { index, entity ->
                        MyAsyncImage(
                            entity = entity,
                            localPlaceHolder = localPlaceHolder,
                            modifier = imageModifier
                                .combinedClickable(
                                    onLongClick = { onLongClickImage(index) },
                                    onClick = { onClickImage(index) }
                                )
                                // 残りの幅を残りの枚数で等分する
                                .fillMaxWidth(1.0f / (count - index))
                                .padding(end = 2.dp)
                        )
                    }
                }
            }
            3 -> {
                // FennoRiaOriginal puts three images into the square two-by-two grid, leaving the
                // fourth cell blank. Width and height are equal here, so their order in the call
                // makes no difference.
                if (thumbnailLayoutType == ThumbnailLayoutType.FennoRiaOriginal) {
                    imageHeight = imageWidth
                    SquareLayout4Images(
                        imageHeight, imageWidth, images, localPlaceHolder,
                        imageModifier, onClickImage, onLongClickImage)
                } else {
                    // Other layouts use a 5:3 box, with one large tile on the left taking two
                    // thirds of the width.
                    imageHeight = imageWidth * 3 / 5
                    Row(
                        modifier = Modifier
                            .width(imageWidth)
                            .height(imageHeight)
                            .padding(vertical = 4.dp)
                    ) {
                        // 左に大きく1枚、右に2枚を縦に並べる
                        MyAsyncImage(
                            entity = images[0],
                            localPlaceHolder = localPlaceHolder,
                            modifier = imageModifier
                                .combinedClickable(
                                    onLongClick = { onLongClickImage(0) },
                                    onClick = { onClickImage(0) }
                                )
                                .height(imageHeight)
                                .width(imageWidth * 2 / 3)
                        )
                        // Here fillMaxWidth takes only the width the left tile left over, about
                        // one third, minus the 2dp start gap. The two weighted tiles split the
                        // column height equally, with a 2dp gap under the upper one.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(imageHeight)
                                .padding(start = 2.dp)
                        ) {
                            MyAsyncImage(
                                entity = images[1],
                                localPlaceHolder = localPlaceHolder,
                                modifier = imageModifier
                                    .combinedClickable(
                                        onLongClick = { onLongClickImage(1) },
                                        onClick = { onClickImage(1) }
                                    )
                                    .weight(1.0f)
                                    .padding(bottom = 2.dp)
                            )
                            MyAsyncImage(
                                entity = images[2],
                                localPlaceHolder = localPlaceHolder,
                                modifier = imageModifier
                                    .combinedClickable(
                                        onLongClick = { onLongClickImage(2) },
                                        onClick = { onClickImage(2) }
                                    )
                                    .weight(1.0f)
                            )
                        }
                    }
                }
            }
            4 -> {
                // Passing imageWidth for both dimensions makes the four-image grid square.
                // imageHeight is assigned afterwards so the overlay can use it.
                SquareLayout4Images(
                    imageWidth, imageWidth, images, localPlaceHolder,
                    imageModifier, onClickImage, onLongClickImage)
                imageHeight = imageWidth
            }
            else -> {
                // Five or more images go in one full-width strip; an empty list returned earlier,
                // so only counts from five up reach here. Height scales a 150dp base by the rate:
                // multi percent 50 gives 150dp in other layouts and 142.5dp in FennoRiaOriginal.
                imageHeight = 150.dp * percentageRate
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(imageHeight)
                        .padding(vertical = 4.dp)
                ) {
                    val count = images.size
                    // This uses the same remaining-width split as the two-image case, so with five
                    // tiles each gets one fifth of the row.
                    images.forEachIndexed { index, entity ->
                        MyAsyncImage(
                            entity = entity,
                            localPlaceHolder = localPlaceHolder,
                            modifier = imageModifier
                                .combinedClickable(
                                    onLongClick = { onLongClickImage(index) },
                                    onClick = { onClickImage(index) }
                                )
                                // 残りの幅を残りの枚数で等分する
                                .fillMaxWidth(1.0f / (count - index))
                                .padding(end = 2.dp)
                        )
                    }
                }
            }
        }
        // 6. 画像の上にテキストを重ねて表示
        if (overlayText != null) {
            // Drawn after the tiles inside the Box, so it sits on top of them.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(imageHeight)
                    .padding(vertical = 4.dp)
            ) {
                // The overlay width follows the tile block: full width for the strip of five or
                // more, otherwise the computed imageWidth.
                val boxModifier = Modifier
                    .height(imageHeight)
                    .then(if (images.size > 4) Modifier.fillMaxWidth() else Modifier.width(imageWidth))
                // When the rounded layout is set, the overlay is clipped to the same 8dp corners
                // as the tiles. It is then filled with the body text colour at half alpha.
                Box(
                    modifier = (if (TPConfig.isThumbnailLayoutTypeRounded) {
                        boxModifier.clip(RoundedCornerShape(8.dp))
                    } else {
                        boxModifier
                    })
                        .background(Color(theme.bodyTextColor.value).copy(alpha = 0.5f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The text uses the background colour at 80% alpha, so it contrasts with the
                    // body-coloured veil behind it. Font size scales from 12sp, so a textScale of
                    // 1.5 gives 18sp.
                    Text(
                        text = overlayText,
                        textAlign = TextAlign.Center,
                        style = TextStyle(
                            color = Color(theme.bgColor.value).copy(alpha = 0.8f),
                            fontSize = 12.sp * textScale,
                            fontFamily = TPComposeFontProvider.myFontFamily
                        )
                    )
                }
            }
        }
    }
}

/**
 * Draws a two-by-two grid: two rows of half the given height, each split equally by weight between
 * two tiles, with 2dp gaps to the right and below. It reads images[0] to images[2]
 * unconditionally, so callers must pass at least three images. images[3] is drawn only when
 * present.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SquareLayout4Images(
    imageWidth: Dp,
    imageHeight: Dp,
    images: List<RenderMediaEntity>,
    localPlaceHolder: Painter?,
    imageModifier: Modifier,
    onClickImage: (Int) -> Unit,
    onLongClickImage: (Int) -> Unit
) {
    Column(
        modifier = Modifier
            .width(imageWidth)
            .height(imageHeight)
            .padding(vertical = 4.dp)
    ) {
        // Each row gets half the given height, so 300dp gives two 150dp rows.
        val rowHeight = imageHeight / 2
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(rowHeight)
                .padding(bottom = 2.dp)
        ) {
            MyAsyncImage(
                entity = images[0],
                localPlaceHolder = localPlaceHolder,
                modifier = imageModifier
                    .combinedClickable(
                        onLongClick = { onLongClickImage(0) },
                        onClick = { onClickImage(0) }
                    )
                    .weight(1.0f)
                    .padding(end = 2.dp)
            )
            MyAsyncImage(
                entity = images[1],
                localPlaceHolder = localPlaceHolder,
                modifier = imageModifier
                    .combinedClickable(
                        onLongClick = { onLongClickImage(1) },
                        onClick = { onClickImage(1) }
                    )
                    .weight(1.0f)
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(rowHeight)
        ) {
            MyAsyncImage(
                entity = images[2],
                localPlaceHolder = localPlaceHolder,
                modifier = imageModifier
                    .combinedClickable(
                        onLongClick = { onLongClickImage(2) },
                        onClick = { onClickImage(2) }
                    )
                    .weight(1.0f)
                    .padding(end = 2.dp)
            )
            if (images.size >= 4) {
                MyAsyncImage(
                    entity = images[3],
                    localPlaceHolder = localPlaceHolder,
                    modifier = imageModifier
                        .combinedClickable(
                            onLongClick = { onLongClickImage(3) },
                            onClick = { onClickImage(3) }
                        )
                        .weight(1.0f)
                )
            } else {  // 3枚の場合は右下は四角い枠だけ表示
                // With three images, the bottom-right cell is a light grey box of equal weight,
                // which keeps the grid shape. It gets the blur modifier but no click handler.
                Box(
                    modifier = imageModifier
                        .weight(1.0f)
                        .background(Color.LightGray)
                ) {
                }
            }
        }
    }
}

/**
 * Shared tile renderer. It loads the entity's thumbnail URL, uses its alt text as the content
 * description, and crops the image to fill whatever size the caller's modifier gives.
 */
@Composable
private fun MyAsyncImage(
    entity: RenderMediaEntity,
    localPlaceHolder: Painter?,
    modifier: Modifier,
) {
    AsyncImage(
        model = entity.thumbnailUrl,
        contentDescription = entity.extAltText,
        modifier =
            if (TPConfig.isThumbnailLayoutTypeRounded) {
                // The clip is appended after the caller's size and padding modifiers. Because of
                // that, the rounded corners follow the visible image area inside any gap padding.
                modifier
                    .clip(RoundedCornerShape(8.dp))
            } else {
                modifier
            },
        placeholder = localPlaceHolder,
        contentScale = ContentScale.Crop)
}
