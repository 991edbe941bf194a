/*
 * Makes upward scroll checks report the list as already at the top when the first visible row is
 * the adapter's first real item and that row sits flush at the top or has no view. Other items may
 * still lie above it. Checks in the other direction fall through to the base RecyclerView.
 */
package com.fennoria.pf_timeline_fragment_impl.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fennoria.timeline_renderer_api.TimelineAdapter

class MyRecyclerView : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun canScrollVertically(direction: Int): Boolean {
        // Directions below 1, meaning upward and also zero, get the extra check.
        return if (direction < 1) {
            val original = super.canScrollVertically(direction)
            if (!original) {
                // 最初のtopにいる場合は下スクロールは出来ない（ホント？最後のボトムにいる場合は？）
                return false
            }
            var canScroll = true
            val adapter = adapter
            if (adapter is TimelineAdapter) {
                val timelineAdapter = adapter
                val firstRealItem = timelineAdapter.findFirstRealVisibleItemPosition()
                val layoutManager = layoutManager
                val linearLayoutManager = layoutManager as LinearLayoutManager
                // Example: if the first real item is position 2 and the first visible position is
                // also 2, a view at top 0 stops upward scrolling even though positions 0 and 1 lie
                // above.
                if (linearLayoutManager.findFirstVisibleItemPosition() == firstRealItem) {
                    // 先頭の実アイテムが表示されていないか上端に揃っていればスクロール不可とする
                    val view: View? = linearLayoutManager.findViewByPosition(firstRealItem)
                    if (view == null || view.top == 0) {
                        canScroll = false
                    }
                }
            }
            canScroll
        } else {
            super.canScrollVertically(direction)
        }
    }
}
