/*
 * Keeps one RecyclerView and runs the scrolling, focus, position lookup and setup work that a
 * pager fragment needs on it. mRecyclerView must be assigned before nearly every call. Only
 * initialized and clearOnScrollListeners check for that first; every other method reads the view
 * or its layoutManager directly. Scroll requests go either to the LinearLayoutManager or to
 * RecyclerViewScrollInfoHelper. Saved positions are matched back to items by id through the
 * adapter's items or RestorePositionDetector.
 */
package com.fennoria.pf_impl.presenter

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
import com.fennoria.pf_impl.PagerFragmentImpl
import com.fennoria.pf_impl.R
import com.fennoria.pf_impl.RestorePositionDetector
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_renderer_api.TimelineAdapter

import java.util.LinkedList

import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

import p8.a_2

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller

class RecyclerViewPresenter(private val logger: MyLogger) {

    /**
     * Set by the owner before use; reading it while unassigned throws, so callers check
     * initialized when the view may not exist yet.
     */
    lateinit var mRecyclerView: RecyclerView

    val initialized: Boolean
        get() = this::mRecyclerView.isInitialized

    /**
     * The cast throws unless the RecyclerView was given a LinearLayoutManager, which the scroll
     * methods below depend on.
     */
    val layoutManager: LinearLayoutManager
        get() = mRecyclerView.layoutManager as LinearLayoutManager

    fun addViewPagerContentRecyclerViewTouchEventInterceptor() {
        mRecyclerView.addOnItemTouchListener(a_2())
    }

    fun clearOnScrollListeners() {
        if (this::mRecyclerView.isInitialized) {
            mRecyclerView.clearOnScrollListeners()
        }
    }

    /**
     * With a targetView, the item's root view is looked up from it; otherwise the RecyclerView's
     * focused child is used. Returns -1 when neither gives a view, and otherwise the adapter
     * position of that view, which may also be RecyclerView.NO_POSITION.
     */
    fun currentPosition(targetView: View?): Int {
        val rootView = when {
            targetView != null -> CoreRendererDelegate.findRootView(targetView)
            else -> mRecyclerView.focusedChild   // キーボード操作によるフォーカス可能aidのフォーカスView
        }

        if (rootView == null) {
            logger.ww("rootView is null")
            return - 1
        }
        val position = mRecyclerView.getChildAdapterPosition(rootView)
        logger.dd("position[$position]")

        return position
    }

    /**
     * Always resolves the position from the focused child. The range check turns -1, NO_POSITION
     * or a stale index into null instead of an out-of-bounds read.
     */
    fun currentPositionListItem(adapter: TimelineAdapter?): ListData? {
        val position = currentPosition(null)
        if (adapter == null) {
            logger.ee("adapter is null")
            return null
        }
        val items = adapter.items
        return when (position in 0..items.lastIndex) {
            true -> items[position]
            else -> null
        }
    }

    /**
     * Moves one item down and keeps the first item's top offset, e.g. pos 5 with top -40 scrolls
     * to 6 at -40. From position 0 it jumps straight to 2. No attached child means nothing to
     * measure, so it returns without scrolling.
     */
    fun doScrollDown() {
        if (mRecyclerView.getChildAt(0) == null) {
            return
        }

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

    /**
     * Mirrors doScrollDown: pos 4 with top -40 scrolls to 3 at -40. At pos 0 or 1 it snaps to that
     * same position with offset 0, aligning the item's top to the list.
     */
    fun doScrollUp() {
        if (mRecyclerView.getChildAt(0) == null) {
            return
        }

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

    fun getScrollInfo(exactly: Boolean = false): RecyclerViewScrollInfoHelper.ScrollInfo {
        return RecyclerViewScrollInfoHelper(logger).getScrollInfo(mRecyclerView, exactly)
    }

    /**
     * カーソルが最上部にあるか判定する（＋ミュートであれば連続するケースが対象）
     *
     * @param minimumCursorPositionForAutoLoad  1以上の場合はカーソル位置が不定ならキャンセルする
     */
    fun isFirstNonMutedItemVisible(minimumCursorPositionForAutoLoad: Int): Boolean {
        // A non-timeline adapter never allows auto reload.
        val adapter = mRecyclerView.adapter as? TimelineAdapter ?: return false

        val cursorPos = layoutManager.findFirstVisibleItemPosition()

        // cursorPos が不定の場合は何もしない
        if (minimumCursorPositionForAutoLoad >= 1 && cursorPos == RecyclerView.NO_POSITION) {
            logger.dd("カーソルが不定なのでオートリロードキャンセル[$cursorPos]")
            return false
        }

        // cursorPos が2以上の場合はそれより前の要素が全てミュートであること
        if (cursorPos >= 2) {
            (0 until cursorPos).forEach {
                val isMuting = adapter.isMuting(it)
                if (isMuting) {
                    logger.dd("[$it] -> mute")
                }
                if (!isMuting) {
                    logger.dd("カーソルが最上部にないのでオートリロードキャンセル[$cursorPos]")
                    return false
                }
            }
            logger.dd("▼カーソルが最上部にないが1つ上まで全てミュート中なのでオートリロード開始[$cursorPos]")
        } else {
            logger.dd("▼カーソルが最上部にあるのでオートリロード開始[$cursorPos]")
        }
        return true
    }

    fun requestFocus() {
        mRecyclerView.requestFocus()
    }

    /**
     * Prefers the saved item id over the saved index, so the view lands on the same item after
     * items were inserted above it. If the id is one of the two skipped values, or no item
     * matches, si.pos is used as is.
     */
    fun restoreScrollPos(context: Context?, si: RecyclerViewScrollInfoHelper.ScrollInfo) {
        MyLog.dd("request: pos[${si.pos}], y[${si.y}], firstVisibleItemId[${si.firstVisibleItemId}]")

        var pos = si.pos
        if (si.firstVisibleItemId != "" && si.firstVisibleItemId != "-1") {
            val adapter = mRecyclerView.adapter as? TimelineAdapter
            if (adapter != null) {
                val items = adapter.items
                val size = items.size
                for (i in 0 until size) {
                    val status = items[i]
                    if (si.firstVisibleItemId == status.id) {
                        // この位置に再設定する
                        MyLog.dd("found the last firstVisibleItemId[${si.firstVisibleItemId}] at $i")
                        pos = i
                        break
                    }
                }
            }
        }

        // y がゼロの場合は既定のオフセットを使う
        if (si.y == 0) {
            si.y = TkUtil.dipToPixel(context, 38)
        }
        RecyclerViewScrollInfoHelper(logger).scrollToPositionWithOffset(mRecyclerView, pos, si.y)
    }

    /**
     * Nothing scrolls when did is null or empty, or when RestorePositionDetector returns -1; both
     * cases are only logged.
     */
    fun restoreScrollPosForResume(did: String?, y: Int, statusList: LinkedList<ListData>) {
        // 表示位置情報
        if (did.isNullOrEmpty()) {
            logger.ww("スクロール位置復帰不可(復帰位置不明) did[$did] y[$y] n[" + statusList.size + "]")
        } else {
            logger.dd("スクロール位置復帰 探索開始 did[$did] y[$y] n[" + statusList.size + "]")
            val position = RestorePositionDetector.findRestorePosition(statusList, did, logger)
            if (position != -1) {
                logger.dd("スクロール位置復帰 => Found at $position  did[$did] y[$y] n[" + statusList.size + "]")
                scrollToPositionWithOffset(position, y)
                logger.dd("スクロール位置復帰 => 完了 did[$did] y[$y] n[" + statusList.size + "]")
            } else {
                logger.ee("スクロール位置復帰 => 失敗(NotFound) did[$did] y[$y] n[" + statusList.size + "]")
            }
        }
    }

    /**
     * Puts the last item's top at offset 0.
     */
    fun scrollToBottom(itemCount: Int) {
        scrollToPositionWithOffset(itemCount - 1, 0)
    }

    fun scrollToPositionWithOffset(position: Int, offset: Int) {
        RecyclerViewScrollInfoHelper(logger).scrollToPositionWithOffset(mRecyclerView, position, offset)
    }

    /**
     * Returns true when the first visible item was past position 0, so callers can tell a real
     * jump from one that was already at the top. NO_POSITION also gives false.
     */
    fun scrollToTop(): Boolean {
        val llm = layoutManager
        val position = llm.findFirstVisibleItemPosition()
        logger.d("scrollToTop position[$position]")
        llm.scrollToPositionWithOffset(0, 0)

        return position > 0
    }

    /**
     * The adapter is read before the null check. If it is null, the scroll listener is still added
     * but no data observer is registered.
     */
    fun setupFastScroller(rootView: View?) {
        val adapter = mRecyclerView.adapter
        if (rootView == null) {
            return
        }

        // The layout under rootView must hold R.id.fast_scroller as a
        // VerticalRecyclerViewFastScroller; otherwise this cast throws.
        val fastScroller = rootView.findViewById<View>(R.id.fast_scroller) as VerticalRecyclerViewFastScroller

        // Hiding is done with GONE, so the scroller takes no layout space when the setting is off.
        if (TPConfig.enableFastScroll.value) {
            fastScroller.visibility = View.VISIBLE
            fastScroller.setRecyclerView(mRecyclerView)
            mRecyclerView.addOnScrollListener(fastScroller.onScrollListener)
            adapter?.registerAdapterDataObserver(fastScroller.adapterDataObserver)
            logger.dd("fast scroller setup")
        } else {
            fastScroller.visibility = View.GONE
            logger.dd("fast scroller setup: gone")
        }
    }

    fun setupRecyclerView(activity: FragmentActivity?) {
        RecyclerViewUtil.setupRecyclerView(mRecyclerView, activity)
    }

    fun setupSwipeRefreshLayoutConfig(swipeRefreshLayout: SwipeRefreshLayout, activity: FragmentActivity?) {
        // The enabled flag and trigger distance are read from TPConfig at call time, so later
        // config changes apply only when this runs again.
        swipeRefreshLayout.isEnabled = TPConfig.enablePullToRefresh.value
        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(
                com.fennoria.shared_core.R.color.material_green,
                com.fennoria.shared_core.R.color.material_red,
                com.fennoria.shared_core.R.color.material_blue,
                com.fennoria.shared_core.R.color.material_yellow
        )
        swipeRefreshLayout.setDistanceToTriggerSync(
            TkUtil.dipToPixel(activity, TPConfig.swipeRefreshTriggerDistanceDip.value)
        )
    }

    fun setupTouchListenerForPinchInOutAndSaveTouchPosition(fragment: PagerFragmentImpl) {
        // The listener is an inner-class instance tied to the given fragment; each call adds
        // another one.
        mRecyclerView.addOnItemTouchListener(fragment.MyResizableTouchListenerWithSaveTouchPos())
    }
}
