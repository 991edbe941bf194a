/*
 * Draws a gray vertical scrollbar thumb at the right edge of a BoxScope for a LazyList. It fades
 * in during scrolling and fades out 800 ms after scrolling stops, unless isAlwaysShowScrollBar
 * keeps it visible. A LaunchedEffect sets the visibility state, and the Canvas reads the list's
 * layout info on every draw to size and place the thumb.
 */
package com.fennoria.core_compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

private val scrollBarWidth = 4.dp

@Composable
fun BoxScope.ScrollBar(
    modifier: Modifier = Modifier,
    listState: LazyListState,
    isAlwaysShowScrollBar: Boolean = false,
) {
    // Starts hidden unless always-show is set.
    var isScrollBarVisible by remember { mutableStateOf(isAlwaysShowScrollBar) }
    val isScrollInProgress = listState.isScrollInProgress
    // Keyed on the flag and scroll-in-progress, so a new scroll cancels a pending hide delay
    // before it can fire.
    LaunchedEffect(isAlwaysShowScrollBar, isScrollInProgress) {
        if (!isAlwaysShowScrollBar && !listState.isScrollInProgress) {
            delay(800L)
            isScrollBarVisible = false
        } else {
            isScrollBarVisible = true
        }
    }
    AnimatedVisibility(
        visible = isScrollBarVisible,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        Canvas(modifier = modifier
            .align(Alignment.CenterEnd)
            .fillMaxHeight()
        ) {
            val canvasHeight = size.height
            val totalItemCount = listState.layoutInfo.totalItemsCount
            // An empty list draws nothing, which also avoids dividing by zero below.
            if (totalItemCount == 0) return@Canvas

            // スクロールバーの位置とサイズを計算
            val firstVisibleItemIndex = listState.firstVisibleItemIndex
            val firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset
            val visibleItems = listState.layoutInfo.visibleItemsInfo.size
            // Thumb height uses visible item count over total, not pixel sizes: 5 of 20 items on a
            // 400px canvas gives 100px.
            val barHeight = (visibleItems / totalItemCount.toFloat()) * canvasHeight
            val barTop = (firstVisibleItemIndex / totalItemCount.toFloat()) * canvasHeight
            val barBottom = ((firstVisibleItemIndex + 1) / totalItemCount.toFloat()) * canvasHeight
            val firstItemSize = listState.layoutInfo.visibleItemsInfo.getOrNull(0)?.size
            // Moves the top within the first item's slot by how far that item is scrolled: index 4
            // of 20 at 400px gives barTop 80 and a 20px slot, so half scrolled gives 90.
            val barTopAdjusted = barTop + if (firstItemSize != null && firstItemSize != 0) {
                (firstVisibleItemScrollOffset.toFloat() / firstItemSize) * (barBottom - barTop)
            } else {
                // A missing or zero-height first item skips this step, avoiding division by zero.
                0f
            }

            // スクロールバーを描画
            drawRect(
                color = Color.Gray,
                topLeft = Offset(size.width - scrollBarWidth.toPx(), barTopAdjusted),
                size = Size(scrollBarWidth.toPx(), barHeight)
            )
        }
    }
}
