package com.fennoria.core.ui

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil

/**
 * The lists of the app are RecyclerViews laid out by a vertical LinearLayoutManager, which
 * setupRecyclerView attaches; the scroll helpers below work on that layout manager.
 */
object RecyclerViewUtil {

    /**
     * The first visible position and the top of its row.
     */
    class ScrollInfo(
        @JvmField var pos: Int = 0,
        @JvmField var y: Int = 0,
    ) {
        override fun toString(): String = "ScrollInfo(pos=$pos, y=$y)"
    }

    @JvmStatic
    fun setupRecyclerView(recyclerView: RecyclerView, context: Context?) {
        recyclerView.layoutManager = LinearLayoutManager(context ?: recyclerView.context)
    }

    /**
     * An empty list gives ScrollInfo(0, 0).
     */
    @JvmStatic
    fun getScrollInfo(recyclerView: RecyclerView): ScrollInfo {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return ScrollInfo()
        val pos = layoutManager.findFirstVisibleItemPosition()
        if (pos == RecyclerView.NO_POSITION) {
            return ScrollInfo()
        }
        val y = layoutManager.findViewByPosition(pos)?.top ?: 0
        return ScrollInfo(pos, y)
    }

    /**
     * A zero offset is replaced by 38dp (written back into scrollInfo), so the restored row does
     * not sit flush with the top edge.
     */
    @JvmStatic
    fun restoreScrollPos(context: Context?, recyclerView: RecyclerView, scrollInfo: ScrollInfo) {
        MyLog.dd("request: pos[" + scrollInfo.pos + "], y[" + scrollInfo.y + "]")
        if (scrollInfo.y == 0) {
            scrollInfo.y = TkUtil.dipToPixel(context, 38)
        }
        scrollToPositionWithOffset(recyclerView, scrollInfo.pos, scrollInfo.y)
    }

    @JvmStatic
    fun scrollToPositionWithOffset(recyclerView: RecyclerView, position: Int, offset: Int) {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
        if (layoutManager == null) {
            MyLog.ww("not a LinearLayoutManager: " + recyclerView.layoutManager)
            return
        }
        layoutManager.scrollToPositionWithOffset(position, offset)
    }
}
