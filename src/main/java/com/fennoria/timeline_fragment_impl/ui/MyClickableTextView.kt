/*
 * Lets URL links inside timeline text react to taps and long presses without taking touches that
 * miss a link. Every touch goes to a GestureDetector whose listener is this view, and each
 * callback maps the touch point to a character offset to look for a URLSpan there. A single tap
 * passes the URL and the row's adapter position to the current TimelineFragment, or clicks the
 * span itself when there is no such fragment. A long press opens a URL submenu unless the list is
 * fast-scrolling.
 */
package com.fennoria.timeline_fragment_impl.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatTextView

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.ui.adapter.MyRowAdapterUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

import jp.quasatro.util.MyLog

class MyClickableTextView : AppCompatTextView, GestureDetector.OnGestureListener {
    /**
     * Set in the only constructor with this view as listener; onTouchEvent passes every event to
     * it.
     */
    lateinit var gestureDetector: GestureDetector

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        gestureDetector = GestureDetector(context, this)
    }

    /**
     * Asks the fragment's RecyclerView for the adapter position of the row view that findRootView
     * returns for this text view.
     */
    private fun getRecyclerViewPosition(
        fragment: TimelineFragment,
    ): Int {
        val rootView = MyRowAdapterUtil.findRootView(this)
        return fragment.mRecyclerView.getChildAdapterPosition(rootView!!)
    }

    /**
     * Returns null when the text has no spans, no ClickableSpan covers the offset, the first one
     * found is not a URLSpan, or anything throws, such as a missing layout before the view is laid
     * out; every caller treats null as no link.
     */
    private fun getTargetUrlSpan(e: MotionEvent): URLSpan? {
        try {
            // this も Spanned でないならどうしようもないので諦める
            val text = text
            if (text !is Spanned) {
                MyLog.ww("not instance of Spanned")
                return null
            }

            // タップ位置取得
            val x = e.x.toInt()
            val y = e.y.toInt()
            // Layout coordinates start inside the padding and ignore scrolling, so padding is
            // subtracted and scroll is added; e.g. x 50, left padding 12 and scrollX 0 give 38.
            val viewX = x - totalPaddingLeft
            val viewY = y - totalPaddingTop
            val scrolledX = viewX + scrollX
            val scrolledY = viewY + scrollY

            // line, offset を取得する
            val layout = layout
            val line = layout.getLineForVertical(scrolledY)
            val off = layout.getOffsetForHorizontal(line, scrolledX.toFloat())
            MyLog.dd("treatKeyUp, xy[$scrolledX,$scrolledY], line[$line], off[$off]")

            // Both ends are off, so the query asks for spans at that single offset; when clickable
            // spans overlap, only the first one returned is checked.
            val spans = text.getSpans<ClickableSpan>(off, off, ClickableSpan::class.java)
            if (spans.isEmpty()) {
                MyLog.ww("length=0")
                return null
            }
            val span = spans[0]
            if (span !is URLSpan) {
                MyLog.ww("not instance of URLSpan")
                return null
            }
            return span
        } catch (e: Throwable) {
            MyLog.e(e)
        }
        return null
    }

    /**
     * Off a link this returns false, so the view takes none of the gesture and the touch goes to
     * the parent row instead.
     */
    override fun onDown(e: MotionEvent): Boolean {
        MyLog.dd("single down")
        // true にしないとその後の処理（UP）が呼ばれない
        return getTargetUrlSpan(e) != null
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    /**
     * Looks the link up again at the press point; does nothing when the context is not a
     * FennoRiaInterface or has no current TimelineFragment.
     */
    override fun onLongPress(e: MotionEvent) {
        MyLog.dd("long press")
        val span = getTargetUrlSpan(e)
        if (span != null) {
            val context = context
            if (context is FennoRiaInterface) {
                val currentFragment = context.getCurrentFragmentAs(TimelineFragment::class.java)
                if (currentFragment == null) {
                    MyLog.ww("fragment is not TimelineFragment")
                    return
                }

                if (currentFragment.mScrollingSpeedDetector.isFastScrolling()) {
                    // 上下にスクロール中は長押しを無視する
                    MyLog.ii("上下にスクロール中なのでURLサブメニューを表示しない")
                    return
                }

                val position = getRecyclerViewPosition(currentFragment)
                MyLog.dd("URLの長押し検出: url[" + span.url + "], pos[" + position + "]")
                // The FennoRiaInterface context must also be an Activity, or this cast throws.
                context.mainUseCaseProvider.showUrlSubMenu(context as Activity, span.url)
            }
        }
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {
        MyLog.dd("show press")
    }

    /**
     * Returns true, marking the tap as handled, only when it hit a link.
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        MyLog.dd("single tap up")

        val span = getTargetUrlSpan(e)
        if (span != null) {
            val context = context
            val url = span.url
            val isFennoRia = context is FennoRiaInterface
            MyLog.dd("UP of UrlSpan: url[$url], FennoRia?[$isFennoRia]")

            // FennoRia ならカスタマイズを実行する
            if (isFennoRia) {
                // A null fragment here drops through to the span's own click below.
                val currentFragment = (context as FennoRiaInterface).getCurrentFragmentAs(TimelineFragment::class.java)
                if (currentFragment != null) {
                    val position = getRecyclerViewPosition(currentFragment)
                    currentFragment.onTextViewSingleTapURL(span.url, position)
                    return true
                }
            }

            // リンクメッセージを送らせる（Fragmentがnullのときなど）
            MyLog.dd("fall back[" + span.url + "]")
            // URLSpan.onClick opens the URL with an ACTION_VIEW intent from this view's context.
            span.onClick(this)
            return true
        }

        return false
    }

    /**
     * super.onTouchEvent is never called, so the text view's own click, long-click and selection
     * handling never run; the lint suppression covers the missing performClick call.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }
}
