/*
 * Handles each shift event by keeping the first visible item and applying a negative offset, so
 * the list moves back slightly.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

internal class ShiftUpCollector(
    private val listState: LazyListState,
    private val viewModel: BsTimelineFragmentViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // 先頭表示項目を基準に30dp分スクロール位置をずらす
        println("shiftUpLittleEvent")
        // With density 2.0 the offset is -60 pixels.
        listState.scrollToItem(
            listState.firstVisibleItemIndex,
            (-30 * viewModel.density).toInt()
        )
    }
}
