/*
 * Shows a sample post with its left and right quarters highlighted, and four labels for the
 * actions assigned to tapping and long-tapping each quarter, joined to their quarter by drawn
 * lines. Taps on the post go to two lambdas that turn the horizontal position into an action
 * string. Clicks on a label send that same string through onActionTriggered. Each label writes its
 * layout position and height into remembered state. The Canvas reads that state to place the
 * lines, so the labels must be laid out before the lines can reach them.
 */
package com.fennoria.config_impl.ui.tl_tap_ex

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.UniversalPostView
import com.fennoria.core_compose.toColor
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.shared_core.R
import com.fennoria.shared_core.universal_post.IconResOrUrl
import com.fennoria.shared_core.universal_post.UniversalPost
import com.fennoria.shared_core.universal_post.UniversalUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.Date

@Composable
fun TLTapExScreen(
    state: StateFlow<TLTapExScreenUIState>,
    onActionTriggered: (String) -> Unit = {},
) {
    val uiState by state.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
    ) {
        // A new post is built on each recomposition of this Column, with the current time as its
        // first argument and a new Date. It only serves as a preview for the tap areas.
        val samplePost = UniversalPost(
            System.currentTimeMillis().toString(),
            UniversalUser(
                "FennoRia",
                "fennoria",
                IconResOrUrl.IconRes(R.drawable.logo_fennoria512),
            ),
            stringResource(id = com.fennoria.public_resource.R.string.config_tap_ex_preview_post),
            Date(),
            isMyPost = false,
            isReplyToMe = false,
            isMentionToMe = false,
        )

        // x is a position across the post, compared with the quarter bounds. For example 0.1 gives
        // "TapExActionLeft", 0.9 gives "TapExActionRight", and 0.5 triggers nothing. Any negative
        // x is ignored.
        val onLeftAreaTapped = { x: Float ->
            if (x >= 0) {
                // x値に応じて左、中央、右でわける
                if (x < 0.25f) {
                    onActionTriggered("TapExActionLeft")
                } else if (x > 0.75f) {
                    onActionTriggered("TapExActionRight")
                }
            }
        }
        // Uses the same 0.25/0.75 bounds as the short tap, so each outer quarter has two actions.
        // These bounds must stay in step with the 0.25 overlay widths and the canvas line origins.
        val onLeftAreaLongTapped = { x: Float ->
            if (x >= 0) {
                // x値に応じて左、中央、右でわける
                if (x < 0.25f) {
                    onActionTriggered("TapExActionLeftLong")
                } else if (x > 0.75f) {
                    onActionTriggered("TapExActionRightLong")
                }
            }
        }

        // The trailing content is the overlay, which is a BoxScope extension because it uses align
        // to put its second box at the end.
        UniversalPostView(
            samplePost,
            Modifier
                .border(1.dp, Color.DarkGray, RoundedCornerShape(8.dp))
                .padding(horizontal = 4.dp),
            onLeftAreaTapped,
            onLeftAreaLongTapped,
        ) {
            TLTapExOverWrapAreaContent()
        }

        // The thumbnail width is treated in the canvas maths as the x where the post's content
        // area begins.
        val thumbnailSizeDp = TPComposeUtil.rememberActualThumbnailSizeDp()

        Box(
            modifier = Modifier.fillMaxWidth()
        ) {
            // These eight values are written by the labels' layout callbacks and read inside the
            // Canvas draw block. A new value therefore redraws the lines. Until the first layout
            // they are zero, so every line end sits at y = 0.
            var leftTapHeight by remember { mutableFloatStateOf(0f) }
            var leftTapPosition by remember { mutableStateOf(Offset(0f, 0f)) }
            var leftLongTapHeight by remember { mutableFloatStateOf(0f) }
            var leftLongTapPosition by remember { mutableStateOf(Offset(0f, 0f)) }
            var rightTapHeight by remember { mutableFloatStateOf(0f) }
            var rightTapPosition by remember { mutableStateOf(Offset(0f, 0f)) }
            var rightLongTapHeight by remember { mutableFloatStateOf(0f) }
            var rightLongTapPosition by remember { mutableStateOf(Offset(0f, 0f)) }

            // Read once and shared by the line colour and the label text colour.
            val theme = Theme.currentTheme

            // タップ領域から各ラベルへの線を描く
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
            ) {
                val lineColor = theme.bodyTextColor.toColor
                // For example, a width of 400px with a 100px thumbnail gives contentWidth 300.
                // leftStartX is then 100 + 0.25 × 300 / 2 = 137.5, the centre of the left quarter.
                val contentWidth = size.width - thumbnailSizeDp.toPx()

                // 左側のタップ領域
                val leftStartX = thumbnailSizeDp.toPx() + 0.25f * contentWidth / 2f
                // The vertical trunk runs 4dp from the left edge. Short horizontal stubs reach
                // from it to 12dp, ending inside the column's 16dp start padding.
                val leftLineX = 4.dp.toPx()
                val leftLineEndX = 12.dp.toPx()
                // The vertical midpoint of the label, found from its measured top and height.
                val leftTapY = leftTapPosition.y + leftTapHeight / 2
                val leftLongTapY = leftLongTapPosition.y + leftLongTapHeight / 2
                // A diagonal runs from the top of the canvas, under the middle of the left tap
                // quarter, down to the trunk at 20dp.
                drawLine(lineColor, Offset(leftStartX, 0f), Offset(leftLineX, 20.dp.toPx()), 2f)
                // The trunk runs down to the long-tap label, which sits below the short-tap label,
                // so it also passes the short-tap label's midpoint.
                drawLine(lineColor, Offset(leftLineX, 20.dp.toPx()), Offset(leftLineX, leftLongTapY), 2f)
                // The stub to the short-tap label branches off the trunk at that label's midpoint.
                drawLine(lineColor, Offset(leftLineX, leftTapY), Offset(leftLineEndX, leftTapY), 2f)
                drawLine(lineColor, Offset(leftLineX, leftLongTapY), Offset(leftLineEndX, leftLongTapY), 2f)

                // 右側のタップ領域
                val rightStartX = thumbnailSizeDp.toPx() + contentWidth * 0.875f
                // The Row splits the width into two equal columns, so the right trunk sits 4dp
                // past the half-width line and mirrors the left one.
                val rightLineX = size.width / 2f + 4.dp.toPx()
                val rightLineEndX = size.width / 2f + 12.dp.toPx()
                val rightTapY = rightTapPosition.y + rightTapHeight / 2
                val rightLongTapY = rightLongTapPosition.y + rightLongTapHeight / 2
                // The right side draws the same diagonal, trunk and two stubs as the left side,
                // measured from the right column's labels.
                drawLine(lineColor, Offset(rightStartX, 0f), Offset(rightLineX, 20.dp.toPx()), 2f)
                drawLine(lineColor, Offset(rightLineX, 20.dp.toPx()), Offset(rightLineX, rightLongTapY), 2f)
                drawLine(lineColor, Offset(rightLineX, rightTapY), Offset(rightLineEndX, rightTapY), 2f)
                drawLine(lineColor, Offset(rightLineX, rightLongTapY), Offset(rightLineEndX, rightLongTapY), 2f)
            }

            // The user font scale is applied to both the size and the line height, so taller
            // labels move their midpoints and the lines follow.
            val fontScale = FontSize.composeFontScale
            val textStyle = TextStyle(
                color = theme.bodyTextColor.toColor,
                fontSize = 13.sp * fontScale,
                fontFamily = TPComposeFontProvider.myFontFamily,
                lineHeight = TPComposeUtil.calcLineHeight(13.sp * fontScale),
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(
                    modifier = Modifier
                        .weight(1.0f)
                        .fillMaxHeight()
                        .padding(start = 16.dp, end = 16.dp)
                ) {
                    // 24dp keeps the first label below the 20dp point where each diagonal meets
                    // its trunk.
                    Spacer(Modifier.height(24.dp))
                    // Clicking the label sends the same action string as tapping the left quarter.
                    // The position callback comes before the padding, so the measured height
                    // includes the 4dp padding.
                    Text(
                        text = uiState.actionLeft,
                        modifier = Modifier
                            .onGloballyPositioned { layoutCoordinates ->
                                if (layoutCoordinates.parentLayoutCoordinates != null) {
                                    // The position is updated only while a parent layout exists.
                                    // The height is updated on every callback.
                                    leftTapPosition = layoutCoordinates.positionInParent()
                                }
                                leftTapHeight = layoutCoordinates.size.height.toFloat()
                            }
                            .fillMaxWidth()
                            .clickable { onActionTriggered("TapExActionLeft") }
                            .padding(4.dp),
                        color = theme.bodyTextColor.toColor,
                        style = textStyle,
                    )
                    // The 8dp gap separates the short-tap and long-tap labels, and the trunk line
                    // spans it.
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = uiState.actionLeftLong,
                        modifier = Modifier
                            .onGloballyPositioned { layoutCoordinates ->
                                if (layoutCoordinates.parentLayoutCoordinates != null) {
                                    leftLongTapPosition = layoutCoordinates.positionInParent()
                                }
                                leftLongTapHeight = layoutCoordinates.size.height.toFloat()
                            }
                            .fillMaxWidth()
                            .clickable { onActionTriggered("TapExActionLeftLong") }
                            .padding(4.dp),
                        color = theme.bodyTextColor.toColor,
                        style = textStyle,
                    )
                }

                // The right column holds the labels whose measurements feed the right-hand lines.
                Column(
                    modifier = Modifier
                        .weight(1.0f)
                        .padding(start = 16.dp, end = 16.dp)
                ) {
                    Spacer(Modifier.height(24.dp))
                    Text(
                        text = uiState.actionRight,
                        modifier = Modifier
                            .onGloballyPositioned { layoutCoordinates ->
                                if (layoutCoordinates.parentLayoutCoordinates != null) {
                                    // Same rule as the left label: position only with a parent,
                                    // height always.
                                    rightTapPosition = layoutCoordinates.positionInParent()
                                }
                                rightTapHeight = layoutCoordinates.size.height.toFloat()
                            }
                            .fillMaxWidth()
                            .clickable { onActionTriggered("TapExActionRight") }
                            .padding(4.dp),
                        color = theme.bodyTextColor.toColor,
                        style = textStyle,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The long-tap label for the right quarter is the lowest point of the right
                    // trunk.
                    Text(
                        text = uiState.actionRightLong,
                        modifier = Modifier
                            .onGloballyPositioned { layoutCoordinates ->
                                if (layoutCoordinates.parentLayoutCoordinates != null) {
                                    rightLongTapPosition = layoutCoordinates.positionInParent()
                                }
                                rightLongTapHeight = layoutCoordinates.size.height.toFloat()
                            }
                            .fillMaxWidth()
                            .clickable { onActionTriggered("TapExActionRightLong") }
                            .padding(4.dp),
                        color = theme.bodyTextColor.toColor,
                        style = textStyle,
                    )
                }
            }
        }
    }
}

// 左右のタップ領域(幅25%)を示すオーバーレイ
@Composable
fun BoxScope.TLTapExOverWrapAreaContent() {
    // Both boxes share one fill and 25% width, matching the tap bounds. The first box uses the
    // Box's default start alignment and the second is aligned to the end.
    val dimColor = Color(0x4080FF80)
    Box(
        modifier = Modifier
            .fillMaxWidth(0.25f)
            .fillMaxHeight()
            .background(dimColor, RoundedCornerShape(16.dp))
    )
    Box(
        modifier = Modifier
            .fillMaxWidth(0.25f)
            .fillMaxHeight()
            .align(Alignment.CenterEnd)
            .background(dimColor, RoundedCornerShape(16.dp))
    )
}

@Preview
@Composable
fun TLTapExScreenPreview() {
    // The shared preview setup is called before the screen is composed.
    TPComposeUtil.prepareCommonPreviewConfig()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
    ) {
        // Uses a default UI state and the default no-op callback, so clicks in the preview trigger
        // nothing.
        TLTapExScreen(MutableStateFlow(TLTapExScreenUIState()))
    }
}
