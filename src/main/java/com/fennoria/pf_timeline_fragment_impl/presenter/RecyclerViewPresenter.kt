/*
 * Wraps a RecyclerView driven by a LinearLayoutManager for a timeline pager page. It finds the
 * focused row, steps the list up or down one item, decides whether auto-reload may start, and
 * restores scroll positions by item id. It also wires the fast scroller, swipe-refresh and touch
 * listeners. mRecyclerView must be assigned before use. Most scrolling goes through
 * RecyclerViewScrollInfoHelper, and the step moves call the layout manager directly.
 */
package com.fennoria.pf_timeline_fragment_impl.presenter

import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper.ScrollInfo
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.util.RestorePositionDetector
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_renderer_api.TimelineAdapter
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import touch.PagerTouchInterceptor
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller
import java.util.LinkedList

class RecyclerViewPresenter(private val logger: MyLogger) {

    /**
     * Only initialized and clearOnScrollListeners check this property. Every other member reads it
     * directly and throws if it has not been assigned yet.
     */
    lateinit var mRecyclerView: RecyclerView

    val initialized: Boolean
        get() = this::mRecyclerView.isInitialized

    /**
     * The unchecked cast throws if the RecyclerView has no LinearLayoutManager.
     */
    val layoutManager: LinearLayoutManager
        get() = mRecyclerView.layoutManager as LinearLayoutManager

    // リストに登録済みの ViewPager 用タッチリスナ
    private val pagerTouchInterceptor = PagerTouchInterceptor()

    /**
     * Removing before adding keeps repeated calls from registering the same interceptor twice.
     */
    fun addViewPagerContentRecyclerViewTouchEventInterceptor() {
        // ViewPager 内の RecyclerView のタッチイベントを横取りする
        mRecyclerView.removeOnItemTouchListener(pagerTouchInterceptor)
        mRecyclerView.addOnItemTouchListener(pagerTouchInterceptor)
    }

    fun clearOnScrollListeners() {
        if(::mRecyclerView.isInitialized) {
            mRecyclerView.clearOnScrollListeners()
        }
    }

    /**
     * With a view, the lookup uses the row root that contains it; with null, it uses the
     * RecyclerView's focused child. The method returns -1 when no root is found, otherwise the
     * adapter position of that row.
     */
    fun currentPosition(view: View?): Int {
        val rootView: View? = if (view != null) {
            RendererDelegate.findRootView(view)
        } else {
            mRecyclerView.focusedChild
        }
        if (rootView == null) {
            logger.ww("rootView is null")
            return -1
        }
        val position = mRecyclerView.getChildAdapterPosition(rootView)
        logger.dd("position[$position]")
        return position
    }

    // 現在選択している項目のステータス情報を取得する
    fun currentPositionListItem(adapter: TimelineAdapter?): ListData? {
        // The position comes from the focused child. The range check below also filters out the -1
        // returned when nothing has focus.
        val position = currentPosition(null)
        if (adapter == null) {
            logger.ee("adapter is null")
            return null
        }
        val list = adapter.items
        return if (0 <= position && position < list.size) {
            list[position]
        } else null
    }

    /**
     * Moves one item down while keeping the first child's pixel offset. For example, firstPos 5
     * with top -30 scrolls to item 6 at offset -30. From item 0 it jumps straight to item 2.
     */
    fun doScrollDown() {
        if (mRecyclerView.getChildAt(0) != null) {
            val manager = layoutManager
            val firstPos = manager.findFirstVisibleItemPosition()
            val top = mRecyclerView.getChildAt(0).top
            logger.d("scroll down: pos[$firstPos] y[$top]")
            val pos = if (firstPos == 0) 2 else firstPos + 1
            manager.scrollToPositionWithOffset(pos, top)
        }
    }

    /**
     * For example, firstPos 1 with top -40 aligns item 1 flush at offset 0 rather than moving up.
     * firstPos 4 with top -40 goes to item 3 at offset -40.
     */
    fun doScrollUp() {
        if (mRecyclerView.getChildAt(0) != null) {
            val manager = layoutManager
            val firstPos = manager.findFirstVisibleItemPosition()
            val top = mRecyclerView.getChildAt(0).top
            logger.d("scroll up: pos[$firstPos] y[$top]")
            if (firstPos <= 1) {
                manager.scrollToPositionWithOffset(firstPos, 0)
            } else {
                manager.scrollToPositionWithOffset(firstPos - 1, top)
            }
        }
    }

    /**
     * Returns true when the first visible item is 0 or 1, or when every item above the first
     * visible one is muted. For example, firstPosition 3 with items 0–2 muted gives true, while
     * one unmuted item among them gives false. A missing adapter gives false.
     */
    fun isFirstNonMutedItemVisible(position: Int): Boolean {
        val adapter = mRecyclerView.adapter as? TimelineAdapter ?: return false
        val firstPosition = layoutManager.findFirstVisibleItemPosition()

        when {
            // This cancel branch applies only when position is at least 1. With position 0 and
            // firstPosition -1, the next branch returns true instead.
            position >= 1 && firstPosition == -1 -> { // 先頭の表示位置が取得できない場合はキャンセル
                logger.dd("カーソルが不定なのでオートリロードキャンセル[$firstPosition]")
                return false
            }
            firstPosition < 2 -> { // 通常のオートリロード条件
                logger.dd("▼カーソルが最上部にあるのでオートリロード開始[$firstPosition]")
                return true
            }
            else -> {
                // ミュート項目対策
                // 先頭の項目が 0 でなくても、1つ上まで全てミュート中なら更新したい
                var result = true
                // The loop checks only the items above the first visible one and stops at the
                // first unmuted item.
                for (i in 0 until firstPosition) {
                    if (adapter.isMuting(i)) {
                        logger.dd("[$i] -> mute")
                    } else {
                        result = false
                        break
                    }
                }
                return if (result) {
                    // 1つ上まで全てミュート
                    logger.dd("▼カーソルが最上部にないが1つ上まで全てミュート中なのでオートリロード開始[$firstPosition]")
                    true
                } else {
                    logger.dd("カーソルが最上部にないのでオートリロードキャンセル[$firstPosition]")
                    false
                }
            }
        }
    }

    fun requestFocus() {
        mRecyclerView.requestFocus()
    }

    /**
     * スクロール位置の復帰
     */
    fun restoreScrollPos(context: Context?, si: ScrollInfo) {

        MyLog.dd("request: pos[" + si.pos + "], y[" + si.y + "], firstVisibleItemId[" + si.firstVisibleItemId + "]")

        //
        // 最終的な復帰位置を取得
        //
        var pos = si.pos
        // A usable id overrides si.pos with the index of the first adapter item that has that id.
        // The ids "" and "-1" skip the search, so si.pos is used as given.
        if (si.firstVisibleItemId != "" && si.firstVisibleItemId != "-1") {
            val adapter = mRecyclerView.adapter as? TimelineAdapter
            if (adapter != null) {
                val list = adapter.items
                for (i in list.indices) {
                    val status = list[i]
                    if (si.firstVisibleItemId == status.id) {
                        // found -> update position
                        MyLog.dd("found the last firstVisibleItemId[" + si.firstVisibleItemId + "] at " + i)
                        pos = i
                        break
                    }
                }
            }
        }

        // y が未設定の場合は少し下にずらす
        if (si.y == 0) {
            // This writes back into the caller's ScrollInfo. A y of 0 becomes 38dp converted to
            // pixels, so the restored row sits slightly lower.
            si.y = TkUtil.dipToPixel(context, 38)
        }

        // A fresh helper is built on each call; it keeps no state between scrolls.
        val helper = RecyclerViewScrollInfoHelper(logger)
        helper.scrollToPositionWithOffset(mRecyclerView, pos, si.y)
    }

    /**
     * 再開時のスクロール位置復帰
     */
    fun restoreScrollPosForResume(firstVisibleItemId: String?, y: Int, statusList: LinkedList<ListData>) {
        // Unlike restoreScrollPos, there is no fallback position here, so an unknown id means no
        // scroll happens at all.
        if (firstVisibleItemId.isNullOrEmpty()) { // ID不明の場合はスキップ
            logger.ww("スクロール位置復帰不可(復帰位置不明) did[$firstVisibleItemId] y[$y] n[${statusList.size}]")
            return
        }

        // ID一致位置の再検出
        logger.dd("スクロール位置復帰 探索開始 did[$firstVisibleItemId] y[$y] n[${statusList.size}]")
        // A result of -1 means the id was not found in statusList. In that case the list is left
        // where it is and only an error is logged.
        val pos = RestorePositionDetector.findRestorePosition(statusList, firstVisibleItemId, logger)
        if (pos != -1) {
            // ID一致位置あり
            logger.dd("スクロール位置復帰 => Found at $pos  did[$firstVisibleItemId] y[$y] n[${statusList.size}]")
            scrollToPositionWithOffset(pos, y)
            logger.dd("スクロール位置復帰 => 完了 did[$firstVisibleItemId] y[$y] n[${statusList.size}]")
        } else {
            // ID一致位置なし
            logger.ee("スクロール位置復帰 => 失敗(NotFound) did[$firstVisibleItemId] y[$y] n[${statusList.size}]")
        }
    }

    /**
     * Aligns the last item with the top edge, offset 0.
     */
    fun scrollToBottom(itemCount: Int) {
        scrollToPositionWithOffset(itemCount - 1, 0)
    }

    fun scrollToPositionWithOffset(pos: Int, offset: Int) {
        RecyclerViewScrollInfoHelper(logger).scrollToPositionWithOffset(mRecyclerView, pos, offset)
    }

    /**
     * The return value tells whether the list was scrolled away from the top beforehand. A first
     * visible position of 0, or -1 when nothing is laid out, gives false.
     */
    fun scrollToTop(): Boolean {
        val manager = layoutManager
        val pos = manager.findFirstVisibleItemPosition()
        logger.d("scrollToTop position[$pos]")
        manager.scrollToPositionWithOffset(0, 0)

        return pos > 0
    }

    fun getScrollInfo(fullScroll: Boolean = false): ScrollInfo {
        return RecyclerViewScrollInfoHelper(logger).getScrollInfo(mRecyclerView, fullScroll)
    }

    fun setupFastScroller(rootView: View?) {
        val adapter = mRecyclerView.adapter
        val fastScroller = if (rootView != null) {
            // The cast assumes the root view has a fast_scroller of this type. A null rootView
            // returns before any setup.
            rootView.findViewById<View>(R.id.fast_scroller) as VerticalRecyclerViewFastScroller
        } else {
            return
        }

        if (TPConfig.enableFastScroll.value) {
            fastScroller.visibility = View.VISIBLE

            fastScroller.setRecyclerView(mRecyclerView)
            // Removing before adding keeps repeated setup from attaching the same scroll listener
            // twice.
            mRecyclerView.removeOnScrollListener(fastScroller.onScrollListener)
            mRecyclerView.addOnScrollListener(fastScroller.onScrollListener)

            // The adapter was read at the start of this method, so it must already be set on the
            // RecyclerView for the observer to be registered.
            if (adapter != null) {
                adapter.registerAdapterDataObserver(fastScroller.adapterDataObserver)
            }
            logger.dd("fast scroller setup")
        } else {
            fastScroller.visibility = View.GONE
            logger.dd("fast scroller setup: gone")
        }
    }

    /**
     * リストビューの初期化
     */
    fun setupRecyclerView(context: FragmentActivity?) {
        RecyclerViewUtil.setupRecyclerView(mRecyclerView, context)
    }

    fun setupSwipeRefreshLayoutConfig(swipeRefreshLayout: SwipeRefreshLayout, context: FragmentActivity?) {
        // Pull-to-refresh on/off and trigger distance both come from configuration; the distance
        // is converted from dip to pixels.
        swipeRefreshLayout.isEnabled = TPConfig.enablePullToRefresh.value

        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(
            R.color.material_green,
            R.color.material_red,
            R.color.material_blue,
            R.color.material_yellow
        )

        // pull to refresh の動作開始距離
        swipeRefreshLayout.setDistanceToTriggerSync(
            TkUtil.dipToPixel(context, TPConfig.swipeRefreshTriggerDistanceDip.value)
        )
    }

    /**
     * Each call adds a new listener instance bound to the given fragment.
     */
    fun setupTouchListenerForPinchInOutAndSaveTouchPosition(fragment: PagerFragmentImpl) {
        // ユーザのタッチ位置を保持する MyResizableTouchListenerWithSaveTouchPos を設定
        mRecyclerView.addOnItemTouchListener(fragment.MyResizableTouchListenerWithSaveTouchPos())
    }

}
