/*
 * Renders a post's embedded images as a thumbnail grid, sized from user settings, with optional
 * blur and a sensitivity label drawn over it. ImageArea reads TPConfig for the layout type and a
 * size fraction, and takes the grid width from the screen width minus padding. It then picks a
 * layout by image count: one tile, two side by side, three, a 2x2 grid, or a strip for more. The
 * three-image case is either a large tile plus two stacked or the square grid, and the square
 * grids are built by SquareLayout4Images. Every tile goes through MyAsyncImage, and the click and
 * long-click callbacks receive the tile's index in the images list.
 */
package com.fennoria.pf_bsky.timeline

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
import coil3.compose.AsyncImage
import com.fennoria.core_bsky.BsSensitiveType
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.domain.Theme
import com.fennoria.domain.ThumbnailLayoutType
import com.fennoria.shared_core.R
import com.fennoria.shared_core.TPConfig
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImagesView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImagesViewImage

/**
 * Draws nothing when the view is null, has no images, or the configured size works out to zero.
 * Otherwise the height chosen in the layout branch is reused by the label overlay so that the
 * label sits over the tiles.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ImageArea(
    view: EmbedImagesView?,
    isSensitive: Boolean,
    type: BsSensitiveType?,
    theme: Theme,
    scale: Float,
    horizontalPadding: Dp,
    onClickImage: (Int) -> Unit,
    onLongClickImage: (Int) -> Unit,
) {
    val images = view?.images
    // isNullOrEmpty covers both a null view, where images is then null, and an empty list. It also
    // smart-casts images to non-null for the rest of the function.
    if (images.isNullOrEmpty()) return

    // Held in a val so that the size formula and the layout branches below all see the same layout
    // type.
    val thumbnailLayoutType = TPConfig.thumbnailLayoutTypeValue
    // FennoRiaOriginal halves the single-photo size and doubles the multi-photo size, then takes
    // 95%. With both settings at 50, one image gives 50/100/2*0.95 = 0.2375 and several give
    // 50*2/100*0.95 = 0.95. The other layouts give 0.5 and 1.0.
    val sizePercent =
        if (thumbnailLayoutType == ThumbnailLayoutType.FennoRiaOriginal) {
            val percent =
                if (images.size == 1) {
                    TPConfig.singlePhotoSizePercent.value.toFloat() / 100f / 2f
                } else {
                    TPConfig.multiPhotoSizePercent.value.toFloat() * 2f / 100f
                }
            percent * 0.95f
        } else {
            (if (images.size == 1) TPConfig.singlePhotoSizePercent.value.toFloat() else
                TPConfig.multiPhotoSizePercent.value.toFloat() * 2f) / 100f
        }
    // A zero for the relevant size setting suppresses the whole area, including the sensitivity
    // label, because nothing else is composed after this return.
    if (sizePercent == 0f) return

    // プレビュー時のみプレースホルダを表示する
    val logoPainter = if (LocalInspectionMode.current) {
        // LocalInspectionMode is true only when composing inside a tool preview, so the launcher
        // icon is the AsyncImage placeholder there and no placeholder is passed at runtime.
        painterResource(id = R.drawable.ic_launcher)
    } else null

    // Subtracts the caller's horizontal padding from the configured screen width, and then 16 dp
    // more for the grid. Example: a 400 dp screen with 32 dp padding gives 368 dp, then 352 dp.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.dp - horizontalPadding
    val imageAreaWidthDp = screenWidthDp - 16.dp

    Box(modifier = Modifier.fillMaxWidth()) {
        // The blur goes on each tile's modifier, not on the Box, so the sensitivity label drawn
        // later stays sharp. The rounded edge treatment keeps the blur within 8 dp corners.
        val imageModifier = if (isSensitive) {
            Modifier.blur(16.dp, BlurredEdgeTreatment(RoundedCornerShape(8.dp)))
        } else {
            Modifier
        }
        // Example: 352 dp available times a sizePercent of 0.95 gives tiles spanning about 334 dp.
        val width = imageAreaWidthDp * sizePercent
        // Declared without a value and assigned once in each when branch, including else. Kotlin's
        // definite-assignment check needs that before the overlay reads it.
        val height: Dp

        when (images.size) {
            // A single image is square in the FennoRiaOriginal layout and 5:3 otherwise. For
            // example, a width of 200 dp gives a height of 120 dp.
            1 -> {
                // _
                height = if (thumbnailLayoutType == ThumbnailLayoutType.FennoRiaOriginal) width else width * 3 / 5
                Row(
                    modifier = Modifier
                        .height(height)
                        .width(width)
                        .padding(vertical = 4.dp)
                ) {
                    MyAsyncImage(
                        images[0],
                        logoPainter,
                        imageModifier
                            .combinedClickable(
                                onLongClick = { onLongClickImage(0) },
                                onClick = { onClickImage(0) },
                            )
                            .width(width)
                            .height(height),
                    )
                }
            }

            2 -> {
                // _ _
                height = width / 2f
                Row(
                    modifier = Modifier
                        .width(width)
                        .height(height)
                        .padding(vertical = 4.dp)
                ) {
                    val size = images.size
                    // The fillMaxWidth fraction applies to the width still left in the Row. Index
                    // 0 takes 1/2 of the whole and index 1 takes 1/1 of what remains, so both
                    // tiles end up equal.
                    images.forEachIndexed { index, image ->
                        MyAsyncImage(
                            image,
                            logoPainter,
                            imageModifier
                                .combinedClickable(
                                    onLongClick = { onLongClickImage(index) },
                                    onClick = { onClickImage(index) },
                                )
                                // 残りの幅を均等に分け合う
                                .fillMaxWidth(1f / (size - index))
                                .padding(end = 2.dp),
                        )
                    }
                }
            }

            3 -> {
                // In FennoRiaOriginal, three images reuse the square 2x2 grid, where the fourth
                // cell becomes a grey filler. The other layouts use one large tile plus two
                // stacked.
                if (thumbnailLayoutType == ThumbnailLayoutType.FennoRiaOriginal) {
                    height = width
                    SquareLayout4Images(
                        width = height,
                        height = width,
                        list = images,
                        logoPainter = logoPainter,
                        modifier = imageModifier,
                        onClickImage = onClickImage,
                        onLongClickImage = onLongClickImage,
                    )
                } else {
                    // _ _,_
                    height = width * 3 / 5
                    Row(
                        modifier = Modifier
                            .width(width)
                            .height(height)
                            .padding(vertical = 4.dp)
                    ) {
                        // The left tile takes two thirds of the width. The Column after it uses
                        // fillMaxWidth, so it gets only the remaining third of the Row.
                        MyAsyncImage(
                            images[0],
                            logoPainter,
                            imageModifier
                                .combinedClickable(
                                    onLongClick = { onLongClickImage(0) },
                                    onClick = { onClickImage(0) },
                                )
                                .height(height)
                                .width(width * 2 / 3),
                        )

                        // weight(1f) on both children splits the column height evenly, and the top
                        // tile gives up 2 dp of its share as the gap.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(height)
                                .padding(start = 2.dp)
                        ) {
                            MyAsyncImage(
                                images[1],
                                logoPainter,
                                imageModifier
                                    .combinedClickable(
                                        onLongClick = { onLongClickImage(1) },
                                        onClick = { onClickImage(1) },
                                    )
                                    .weight(1f)
                                    .padding(bottom = 2.dp),
                            )
                            MyAsyncImage(
                                images[2],
                                logoPainter,
                                imageModifier
                                    .combinedClickable(
                                        onLongClick = { onLongClickImage(2) },
                                        onClick = { onClickImage(2) },
                                    )
                                    .weight(1f),
                            )
                        }
                    }
                }
            }

            4 -> {
                // _,_ _,_
                height = width
                // Four images form a square grid whose side equals the computed width.
                SquareLayout4Images(
                    width = width,
                    height = width,
                    list = images,
                    logoPainter = logoPainter,
                    modifier = imageModifier,
                    onClickImage = onClickImage,
                    onLongClickImage = onLongClickImage,
                )
            }

            else -> {
                // Five or more images use a strip whose height comes from 150 dp times
                // sizePercent, not from the screen width. For example, 150 dp × 1.0 gives 150 dp,
                // and the Row spans the full width.
                height = 150.dp * sizePercent
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(height)
                        .padding(vertical = 4.dp)
                ) {
                    val size = images.size
                    // Uses the same remaining-width fractions as the two-image case. With five
                    // images, index 0 takes 1/5, index 1 takes 1/4 of the rest, and so on, giving
                    // five equal tiles.
                    images.forEachIndexed { index, image ->
                        MyAsyncImage(
                            image,
                            logoPainter,
                            imageModifier
                                .combinedClickable(
                                    onLongClick = { onLongClickImage(index) },
                                    onClick = { onClickImage(index) },
                                )
                                // 残りの幅を均等に分け合う
                                .fillMaxWidth(1f / (size - index))
                                .padding(end = 2.dp),
                        )
                    }
                }
            }
        }

        // センシティブ種別のラベルを画像に重ねて表示する
        if (type != null) {
            val displayText = type.displayText
            // This Row is a later child of the Box, so it is drawn on top of the images. It reuses
            // the branch's height and the grid width so the tinted box lines up with the
            // thumbnails.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height)
                    .padding(vertical = 4.dp)
            ) {
                val labelModifier = Modifier
                    .height(height)
                    .width(width)
                Box(
                    modifier = (if (TPConfig.isThumbnailLayoutTypeRounded) {
                        labelModifier.clip(RoundedCornerShape(8.dp))
                    } else {
                        labelModifier
                    }).background(Color(theme.bodyTextColor.value).copy(alpha = 0.5f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The text is drawn in the theme background colour over a half-transparent
                    // body-text tint, which reverses the usual contrast. The font size scales with
                    // the caller's scale, so 1.5 gives 18 sp.
                    Text(
                        text = displayText,
                        textAlign = TextAlign.Center,
                        style = TextStyle(
                            color = Color(theme.bgColor.value).copy(alpha = 0.8f),
                            fontSize = 12.sp * scale,
                            fontFamily = TPComposeFontProvider.myFontFamily,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Lays out the first entries of list as a grid of two half-height rows and reports indexes 0 to 3
 * to the callbacks. The list needs at least three entries, and entries past the fourth are not
 * shown. Gaps are 2 dp, added as end padding on the left cells and bottom padding on the top row.
 * The caller's modifier, blur included, also applies to the grey filler cell.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SquareLayout4Images(
    width: Dp,
    height: Dp,
    list: List<EmbedImagesViewImage>,
    logoPainter: Painter?,
    modifier: Modifier,
    onClickImage: (Int) -> Unit,
    onLongClickImage: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .width(width)
            .height(height)
            .padding(vertical = 4.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(height / 2)
                .padding(bottom = 2.dp)
        ) {
            MyAsyncImage(
                list[0],
                logoPainter,
                modifier
                    .combinedClickable(
                        onLongClick = { onLongClickImage(0) },
                        onClick = { onClickImage(0) },
                    )
                    .weight(1f)
                    .padding(end = 2.dp),
            )
            MyAsyncImage(
                list[1],
                logoPainter,
                modifier
                    .combinedClickable(
                        onLongClick = { onLongClickImage(1) },
                        onClick = { onClickImage(1) },
                    )
                    .weight(1f),
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(height / 2)
        ) {
            MyAsyncImage(
                list[2],
                logoPainter,
                modifier
                    .combinedClickable(
                        onLongClick = { onLongClickImage(2) },
                        onClick = { onClickImage(2) },
                    )
                    .weight(1f)
                    .padding(end = 2.dp),
            )
            // With exactly three entries the bottom-right cell is a light grey box that takes the
            // same weight as an image would.
            if (list.size >= 4) {
                MyAsyncImage(
                    list[3],
                    logoPainter,
                    modifier
                        .combinedClickable(
                            onLongClick = { onLongClickImage(3) },
                            onClick = { onClickImage(3) },
                        )
                        .weight(1f),
                )
            } else {
                // 3枚のときは右下を空き枠にする
                Box(
                    modifier = modifier
                        .weight(1f)
                        .background(Color.LightGray)
                ) { }
            }
        }
    }
}

/**
 * Loads the image's thumb through Coil's AsyncImage, with alt as the accessibility description.
 * ContentScale.Crop fills the tile's bounds, cutting off whatever does not fit the tile's aspect
 * ratio. The caller's modifier, carrying blur, clicks and sizing, comes first, and the rounded
 * clip is appended after it only when TPConfig enables rounded thumbnails.
 */
@Composable
private fun MyAsyncImage(
    image: EmbedImagesViewImage,
    logoPainter: Painter?,
    modifier: Modifier,
) {
    AsyncImage(
        model = image.thumb,
        contentDescription = image.alt,
        modifier = if (TPConfig.isThumbnailLayoutTypeRounded) {
            modifier.clip(RoundedCornerShape(8.dp))
        } else {
            modifier
        },
        placeholder = logoPainter,
        contentScale = ContentScale.Crop,
    )
}
