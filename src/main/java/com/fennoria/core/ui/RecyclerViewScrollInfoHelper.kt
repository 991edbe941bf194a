package com.fennoria.core.ui

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.timeline_renderer_api.TimelineAdapter
import jp.quasatro.util.MyLogger

/**
 * Reads and restores the scroll position of a list (a RecyclerView with a LinearLayoutManager):
 * the first visible position, the top of that row, and, for timeline lists, the id of that row's
 * data so the position can be found again after rows are inserted.
 */
class RecyclerViewScrollInfoHelper(private val logger: MyLogger) {

    class ScrollInfo(
        var pos: Int = 0,
        var y: Int = 0,
        var firstVisibleItemId: String = "",
    ) {
        fun saveToBundle(outState: Bundle) {
            outState.putInt(KEY_POS, pos)
            outState.putInt(KEY_Y, y)
            outState.putString(KEY_FIRST_VISIBLE_ITEM_ID, firstVisibleItemId)
        }

        fun restoreFromBundle(savedInstanceState: Bundle) {
            pos = savedInstanceState.getInt(KEY_POS, 0)
            y = savedInstanceState.getInt(KEY_Y, 0)
            firstVisibleItemId = savedInstanceState.getString(KEY_FIRST_VISIBLE_ITEM_ID) ?: ""
        }

        override fun toString(): String {
            return "ScrollInfo(pos=$pos, y=$y, firstVisibleItemId=$firstVisibleItemId)"
        }

        companion object {
            private const val KEY_POS = "ScrollInfo.pos"
            private const val KEY_Y = "ScrollInfo.y"
            private const val KEY_FIRST_VISIBLE_ITEM_ID = "ScrollInfo.firstVisibleItemId"
        }
    }

    /**
     * An empty list, or a list without a LinearLayoutManager, gives ScrollInfo(0, 0, "").
     * isForLogging logs the result.
     */
    fun getScrollInfo(recyclerView: RecyclerView, isForLogging: Boolean = false): ScrollInfo {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return ScrollInfo()
        val pos = layoutManager.findFirstVisibleItemPosition()
        if (pos == RecyclerView.NO_POSITION) {
            return ScrollInfo()
        }
        val y = layoutManager.findViewByPosition(pos)?.top ?: 0

        val items = (recyclerView.adapter as? TimelineAdapter)?.items
        val firstVisibleItemId = if (items != null && pos < items.size) items[pos].id else ""

        return ScrollInfo(pos, y, firstVisibleItemId).also {
            if (isForLogging) {
                logger.dd { "$it" }
            }
        }
    }

    fun scrollToPositionWithOffset(recyclerView: RecyclerView, position: Int, offset: Int) {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
        if (layoutManager == null) {
            logger.ww("not a LinearLayoutManager: ${recyclerView.layoutManager}")
            return
        }
        layoutManager.scrollToPositionWithOffset(position, offset)
    }

    fun scrollToPositionWithOffset(recyclerView: RecyclerView, scrollInfo: ScrollInfo) {
        scrollToPositionWithOffset(recyclerView, scrollInfo.pos, scrollInfo.y)
    }
}
