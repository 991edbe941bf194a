/*
 * Receives requested scroll positions from a flow and jumps the list to them without animation.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.fennoria.db_api.listdata.ListData
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollPositionCollector(
    private val listState: LazyListState,
    private val items: State<List<ListData>>,
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        System.out.println(
            "LaunchedEffect, scrollPosition: $value / ${items.value.size}" +
                    ", listState.firstVisibleItemIndex: ${listState.firstVisibleItemIndex}"
        )

        // For value 5 with item 5 already first, nothing happens; for value -1 nothing happens
        // either; for 12 the list jumps to item 12.
        if (value == listState.firstVisibleItemIndex) {
            // 既に先頭に表示中のインデックスなら移動しない
            System.out.println("既に同一インデックスなので移動しない")
        } else if (value >= 0) {
            listState.scrollToItem(value)
        }
    }
}
