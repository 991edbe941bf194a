/*
 * Gives a timeline pager screen its list-scrolling, position-lookup and setup operations over a
 * RecyclerView that uses a LinearLayoutManager. mRecyclerView must be assigned before use; only
 * initialized and clearOnScrollListeners check for that, and every other member reads it directly.
 * Scroll restoring takes two routes: restoreScrollPos looks for the saved first-visible item id in
 * the adapter's items, and restoreScrollPosForResume searches a given list through
 * RestorePositionDetector. Both routes, like scrollToPositionWithOffset, hand the final jump to a
 * fresh RecyclerViewScrollInfoHelper. The setup methods attach touch listeners, the fast scroller
 * and swipe-refresh settings, with the last two driven by TPConfig values.
 */
package com.fennoria.pf_core.presenter

import android.content.Context
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core.ui.adapter.CoreRendererDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.R
import com.fennoria.pf_core.RestorePositionDetector
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_renderer_api.TimelineAdapter

import java.util.LinkedList

import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

import touch.ViewPagerTouchInterceptor

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller

class RecyclerViewPresenter(private val logger: MyLogger) {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so callers
     * that may run early should check initialized first.
     */
    lateinit var mRecyclerView: RecyclerView

    val initialized: Boolean
        get() = ::mRecyclerView.isInitialized

    // リストに登録済みの ViewPager 用タッチリスナ
    private val viewPagerTouchInterceptor = ViewPagerTouchInterceptor()

    /**
     * The remove before the add keeps repeated calls from registering the same interceptor
     * instance twice.
     */
    fun addViewPagerContentRecyclerViewTouchEventInterceptor() {
        mRecyclerView.removeOnItemTouchListener(viewPagerTouchInterceptor)
        mRecyclerView.addOnItemTouchListener(viewPagerTouchInterceptor)
    }

    fun clearOnScrollListeners() {
        if (::mRecyclerView.isInitialized) {
            mRecyclerView.clearOnScrollListeners()
        }
    }

    /**
     * With a clicked view, walks up to its item root through CoreRendererDelegate; otherwise uses
     * the child that holds focus. Returns -1 when neither exists; getChildAdapterPosition can also
     * give RecyclerView.NO_POSITION (-1).
     */
    fun currentPosition(clickedView: View?): Int {
        val focusedView: View?
        focusedView = if (clickedView != null) {
            CoreRendererDelegate.findRootView(clickedView)
        } else {
            mRecyclerView.focusedChild
        }
        if (focusedView == null) {
            logger.ww("rootView is null")
            return -1
        }
        val position = mRecyclerView.getChildAdapterPosition(focusedView)
        logger.dd { "position[$position]" }
        return position
    }

    /**
     * Always uses the focused child and ignores clicks. The range check turns -1 or a position
     * past the end of items into null.
     */
    fun currentPositionListItem(adapter: TimelineAdapter?): ListData? {
        val position = currentPosition(null)

        if (adapter == null) {
            logger.ee("adapter is null")
            return null
        }

        val statusList = adapter.items

        if (position in 0 until statusList.size) {
            return statusList[position]
        }

        return null
    }

    /**
     * Keeps the first child's top offset and moves the first visible position down by one, e.g.
     * pos 5 with top -30 gives (6, -30); from pos 0 it jumps straight to 2. Does nothing when no
     * child is laid out.
     */
    fun doScrollDown() {
        if (mRecyclerView.getChildAt(0) != null) {
            val llm = layoutManager
            val pos = llm.findFirstVisibleItemPosition()
            val y = mRecyclerView.getChildAt(0).top
            logger.d("scroll down: pos[$pos] y[$y]")

            if (pos == 0) {
                llm.scrollToPositionWithOffset(2, y)
            } else {
                llm.scrollToPositionWithOffset(pos + 1, y)
            }
        }
    }

    /**
     * For pos 0 or 1 it aligns that item flush to the top with offset 0; otherwise, e.g. pos 4
     * with top -30, it scrolls to (3, -30).
     */
    fun doScrollUp() {
        if (mRecyclerView.getChildAt(0) != null) {
            val llm = layoutManager
            val pos = llm.findFirstVisibleItemPosition()
            val y = mRecyclerView.getChildAt(0).top
            logger.d("scroll up: pos[$pos] y[$y]")

            if (pos <= 1) {
                llm.scrollToPositionWithOffset(pos, 0)

            } else {
                llm.scrollToPositionWithOffset(pos - 1, y)
            }
        }
    }

    /**
     * Throws if the layout manager is missing or is not a LinearLayoutManager.
     */
    val layoutManager: LinearLayoutManager
        get() {
            val layoutManager = mRecyclerView.layoutManager
            return layoutManager as LinearLayoutManager
        }

    fun getScrollInfo(isForLogging: Boolean = false): RecyclerViewScrollInfoHelper.ScrollInfo {
        return RecyclerViewScrollInfoHelper(logger).getScrollInfo(mRecyclerView, isForLogging)
    }

    // 先頭の非ミュートアイテムが表示中か調べる(先頭から表示位置の手前まで全てミュート中なら表示中とみなす)
    fun isFirstNonMutedItemVisible(
        countBeforeRefresh: Int
    ): Boolean {
        // Returns false when the adapter is not a TimelineAdapter.
        val adapter = mRecyclerView.adapter as? TimelineAdapter ?: return false
        val firstItemPosition = layoutManager.findFirstVisibleItemPosition()
        // -1 means no item is visible. This counts as an unknown position only when the list had
        // items before the refresh; with countBeforeRefresh 0, -1 falls through to the top branch
        // and returns true.
        if (countBeforeRefresh >= 1 && firstItemPosition == -1) {
            logger.dd { "カーソルが不定なのでオートリロードキャンセル[$firstItemPosition]" }
            return false
        }
        // Positions 0 and 1 count as top without any mute check. From 2 up, every item above must
        // be muting: first visible 3 with items 0 to 2 muted gives true, while an unmuted item 1
        // gives false.
        if (firstItemPosition >= 2) {
            for (i in 0 until firstItemPosition) {
                if (adapter.isMuting(i).also {
                        if (it) logger.dd { "[$i] -> mute" }
                    }) {
                    // OK
                } else {
                    logger.dd { "カーソルが最上部にないのでオートリロードキャンセル[$firstItemPosition]" }
                    return false
                }
            }
            logger.dd { "▼カーソルが最上部にないが1つ上まで全てミュート中なのでオートリロード開始[$firstItemPosition]" }
        } else {
            logger.dd { "▼カーソルが最上部にあるのでオートリロード開始[$firstItemPosition]" }
        }
        return true
    }

    fun requestFocus() {
        mRecyclerView.requestFocus()
    }

    fun restoreScrollPos(context: Context?, si: RecyclerViewScrollInfoHelper.ScrollInfo) {
        MyLog.dd("request: pos[" + si.pos + "], y[" + si.y + "], firstVisibleItemId[" + si.firstVisibleItemId + "]")
        var pos = si.pos
        // An empty or "-1" id means no id was saved, so si.pos is used as is. Otherwise the first
        // item with a matching id wins, and si.pos stays the fallback when none matches.
        if (si.firstVisibleItemId != "" && si.firstVisibleItemId != "-1") {
            // IDが一致するアイテムを探す
            val adapter = mRecyclerView.adapter as? TimelineAdapter
            adapter?.let { timelineAdapter ->
                val statuses = timelineAdapter.items
                val n = statuses.size
                for (i in 0 until n) {
                    val status = statuses[i]
                    if (si.firstVisibleItemId == status.id) {
                        MyLog.dd("found the last firstVisibleItemId[" + si.firstVisibleItemId + "] at " + i)
                        pos = i
                        break
                    }
                }
            }
        }

        // Writes the 38dp value back into the caller's ScrollInfo, so si.y no longer reads 0 after
        // this call.
        if (si.y == 0) {
            // 38dpくらいを確保
            si.y = TkUtil.dipToPixel(context, 38)
        }

        // スクロール反映
        val helper = RecyclerViewScrollInfoHelper(logger)
        helper.scrollToPositionWithOffset(mRecyclerView, pos, si.y)
    }

    // 同じ位置を探しあてる
    fun restoreScrollPosForResume(
        idToRestore: String?,
        offset: Int,
        statusList: LinkedList<ListData>
    ) {
        // With a null or empty id there is nothing to search for, so it logs and leaves the scroll
        // unchanged.
        if (idToRestore.isNullOrEmpty()) {
            logger.ww(
                "スクロール位置復帰不可(復帰位置不明) did[$idToRestore] y[$offset] n[${statusList.size}]")
            return
        }
        logger.dd { "スクロール位置復帰 探索開始 did[$idToRestore] y[$offset] n[${statusList.size}]" }

        // -1 means no restore position was found. That case is logged as an error and the list is
        // not moved.
        val pos = RestorePositionDetector.findRestorePosition(statusList, idToRestore, logger)
        if (pos != -1) {
            logger.dd {
                "スクロール位置復帰 => Found at $pos  did[$idToRestore] y[$offset] n[${statusList.size}]"
            }
            // 位置合わせ
            scrollToPositionWithOffset(pos, offset)
            logger.dd {
                "スクロール位置復帰 => 完了 did[$idToRestore] y[$offset] n[${statusList.size}]"
            }
        } else {
            logger.ee(
                "スクロール位置復帰 => 失敗(NotFound) did[$idToRestore] y[$offset] n[${statusList.size}]")
        }
    }

    /**
     * Puts the last index, itemCount - 1, at the top edge with offset 0.
     */
    fun scrollToBottom(itemCount: Int) {
        scrollToPositionWithOffset(itemCount - 1, 0)
    }

    /**
     * Builds a new helper for each call, as getScrollInfo and restoreScrollPos do.
     */
    fun scrollToPositionWithOffset(position: Int, y: Int) {
        val helper = RecyclerViewScrollInfoHelper(logger)
        helper.scrollToPositionWithOffset(mRecyclerView, position, y)
    }

    /**
     * Returns whether the list was away from the top before the jump: position 0 or -1 (nothing
     * visible) gives false.
     */
    fun scrollToTop(): Boolean {
        val llm = layoutManager
        val position = llm.findFirstVisibleItemPosition()
        logger.d("scrollToTop position[$position]")
        // LayoutManager から直接スクロールさせる
        llm.scrollToPositionWithOffset(0, 0)
        return position > 0
    }
    fun setupFastScroller(rootView: View?) {
        // The adapter is read before the rootView null check, so this line already needs
        // mRecyclerView assigned.
        val adapter = mRecyclerView.adapter
        if (rootView == null) return
        val fastScroller = rootView.findViewById<View>(R.id.fast_scroller) as VerticalRecyclerViewFastScroller
        if (TPConfig.enableFastScroll.value) {
            // スクロールバー：あり
            fastScroller.visibility = View.VISIBLE

            // Connect the recycler to the scroller (to let the scroller scroll the list)
            fastScroller.setRecyclerView(mRecyclerView)

            // Connect the scroller to the recycler (to let the recycler scroll the scroller's handle)
            mRecyclerView.removeOnScrollListener(fastScroller.onScrollListener)
            // As with the item touch interceptor, removing before adding avoids a duplicate scroll
            // listener when setup runs again.
            mRecyclerView.addOnScrollListener(fastScroller.onScrollListener)

            // Notify the scroller of adapter data changes
            adapter?.registerAdapterDataObserver(fastScroller.adapterDataObserver)
            logger.dd { "fast scroller setup"}
        } else {
            // スクロールバー：なし
            fastScroller.visibility = View.GONE
            logger.dd { "fast scroller setup: gone"}
        }
    }

    fun setupRecyclerView(activity: FragmentActivity?) {
        RecyclerViewUtil.setupRecyclerView(mRecyclerView, activity)
    }

    fun setupSwipeRefreshLayoutConfig(swipeRefreshLayout: SwipeRefreshLayout, activity: FragmentActivity?) {
        // Swipeで「引っ張って更新」を有効化
        swipeRefreshLayout.apply {
            // Pull-to-refresh follows TPConfig.enablePullToRefresh; the colors and the trigger
            // distance, converted from dip to pixels with the activity, are set whether it is
            // enabled or not.
            isEnabled = TPConfig.enablePullToRefresh.value

            setColorSchemeResources(
                com.fennoria.shared_core.R.color.material_green,
                com.fennoria.shared_core.R.color.material_red,
                com.fennoria.shared_core.R.color.material_blue,
                com.fennoria.shared_core.R.color.material_yellow
            )
            // 更新開始までの引っ張り距離を設定
            setDistanceToTriggerSync(
                TkUtil.dipToPixel(activity, TPConfig.swipeRefreshTriggerDistanceDip.value)
            )
        }
    }

    /**
     * Each call adds a new listener instance and removes none, unlike
     * addViewPagerContentRecyclerViewTouchEventInterceptor.
     */
    fun setupTouchListenerForPinchInOutAndSaveTouchPosition(fragment: PagerFragmentImpl) {
        // for pinch in/out
        mRecyclerView.addOnItemTouchListener(fragment.MyResizableTouchListenerWithSaveTouchPos())
    }
}
