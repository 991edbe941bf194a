/*
 * Composable helpers that link a LazyListState to outside events and a callback. The first three
 * collect a SharedFlow inside a LaunchedEffect keyed on Unit, so collection starts once when the
 * composable enters composition and stops when it leaves, and each event animates the list. The
 * last reports the first visible index and the visible item count through the callback.
 */
package com.fennoria.core_compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import jp.quasatro.util.MyLog
import kotlinx.coroutines.flow.SharedFlow

object TPComposeCollectListEvent {
    @Composable
    fun CollectShiftUpLittleEvent(
        shiftUpLittleEvent: SharedFlow<Unit>,
        listState: LazyListState,
    ) {
        // 先頭の表示アイテムを基準に少しずらす
        val density = LocalDensity.current

        LaunchedEffect(Unit) {
            shiftUpLittleEvent.collect {
                MyLog.dd("shiftUpLittleEvent")
                // 30dp becomes pixels at the current density and is negated, for example -60 px at
                // density 2.0. The scroll lands on the item's start plus this offset, so any
                // existing offset inside the item is dropped rather than added to.
                val offset = -with(density) { 30.dp.toPx() }.toInt()
                listState.animateScrollToItem(
                    index = listState.firstVisibleItemIndex,
                    scrollOffset = offset,
                )
            }
        }
    }

    @Composable
    fun CollectShiftDownLittleEvent(
        shiftDownLittleEvent: SharedFlow<Unit>,
        listState: LazyListState,
    ) {
        // 先頭の表示アイテムを基準に少しずらす
        val density = LocalDensity.current

        LaunchedEffect(Unit) {
            shiftDownLittleEvent.collect {
                MyLog.dd("shiftUpLittleEvent")
                // Mirror of the shift-up case with a positive offset, for example +60 px at
                // density 2.0.
                val offset = with(density) { 30.dp.toPx() }.toInt()
                listState.animateScrollToItem(
                    index = listState.firstVisibleItemIndex,
                    scrollOffset = offset,
                )
            }
        }
    }

    @Composable
    fun CollectScrollPositionToScreen(
        scrollPositionToScreen: SharedFlow<Int>,
        listState: LazyListState
    ) {
        LaunchedEffect(Unit) {
            // (01) ViewModelなどの画面外からの要求によりスクロール位置を変更する場合
            scrollPositionToScreen.collect { scrollPosition ->
                println("LaunchedEffect, scrollPosition: " + scrollPosition + " / " + listState.layoutInfo.totalItemsCount + ", listState.firstVisibleItemIndex: " + listState.firstVisibleItemIndex)
                // Only the index is compared, so a list already on that item but partly scrolled
                // into it is not realigned.
                if (scrollPosition == listState.firstVisibleItemIndex) {
                    println("既に同一インデックスなので移動しない")
                } else {
                    // Negative positions are ignored without scrolling.
                    if (scrollPosition >= 0) {
                        listState.animateScrollToItem(scrollPosition)
                    }
                }
            }
        }
    }

    @Composable
    fun ObserveLazyColumnPositionToViewModel(
        updateScrollPositionFromScreen: (Int, Int) -> Unit,
        listState: LazyListState
    ) {
        // (02) LazyColumnのスクロール状態をViewModelに通知する
        val firstVisibleItemIndex by remember { derivedStateOf { listState.firstVisibleItemIndex } }
        // derivedStateOf changes only when the boolean flips, not on every pixel of scroll.
        val isAtTop by remember {
            derivedStateOf {
                listState.firstVisibleItemIndex == 0 &&
                listState.firstVisibleItemScrollOffset == 0
            }
        }

        // Re-runs on each index change and reads the visible item count at that moment.
        LaunchedEffect(firstVisibleItemIndex) {
            // (02-1) スクロール位置の変化を通知
            updateScrollPositionFromScreen(firstVisibleItemIndex, listState.layoutInfo.visibleItemsInfo.size)
        }

        // Covers scrolling back to offset 0 within item 0, where the index stays the same. Both
        // effects also run on first composition, so the callback fires twice at start.
        LaunchedEffect(isAtTop) {
            // (02-2) 先頭にあるかどうかが変わったときも現在のfirstVisibleItemIndexを通知
            updateScrollPositionFromScreen(firstVisibleItemIndex, listState.layoutInfo.visibleItemsInfo.size)
        }
    }
}
