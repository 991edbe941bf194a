/*
 * Text view that routes all touches through a GestureDetector and reacts only to URL spans under
 * the finger. A touch position is mapped to a character offset in the text layout, and the span at
 * that offset is looked up. A single tap on a link goes to the current TimelineFragment together
 * with the row's adapter position, or else to the span's own onClick. A long press opens the URL
 * submenu unless the timeline is scrolling fast.
 */
package com.fennoria.timeline_fragment.ui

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
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.timeline_fragment.timeline.TimelineFragment

import jp.quasatro.util.MyLog

class MyClickableTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs), GestureDetector.OnGestureListener {
    /**
     * Built with this view as its listener, so every gesture callback below is driven by this
     * detector.
     */
    var gestureDetector: GestureDetector = GestureDetector(context, this)

    override fun onDown(e: MotionEvent): Boolean {
        MyLog.dd("single down")

        // URL Span を取得する？
        val urlSpan = getTargetUrlSpan(e)

        // 取得できたら URL の上なのでこのイベントは消費する
        return urlSpan != null
    }

    override fun onShowPress(e: MotionEvent) {
        MyLog.dd("show press")
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // super.onTouchEvent is never called, so all touch behaviour of this view comes from the
        // detector.
        return gestureDetector.onTouchEvent(event)
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        MyLog.dd("single tap up")

        // URL Span を取得する
        val urlSpan = getTargetUrlSpan(e)
        if (urlSpan != null) {

            // Single Tap で呼び出す処理

            val context = context
            val url = urlSpan.url
            val isFennoRia = context is FennoRiaInterface
            MyLog.dd("UP of UrlSpan: url[$url], FennoRia?[$isFennoRia]")

            // TimelineFragment の onTextViewSingleTapURL を呼び出す
            if (isFennoRia) {
                val fennoRiaInterface = context as FennoRiaInterface
                val f = fennoRiaInterface.getCurrentFragmentAs(TimelineFragment::class.java)
                if (f != null) {
                    // Adapter position of the row holding this view, passed so the fragment knows
                    // which item the link belongs to.
                    val pos = getRecyclerViewPosition(f)
                    f.onTextViewSingleTapURL(urlSpan.url, pos)
                    return true
                }
            }

            // 規定の処理にフォールバックする
            MyLog.dd("fall back[" + urlSpan.url + "]")
            // Reached when the context is not a FennoRiaInterface or no TimelineFragment is
            // current; URLSpan.onClick opens the URL through an ACTION_VIEW intent.
            urlSpan.onClick(this)
            return true
        }

        // No link under the finger, so the tap is left unconsumed.
        return false
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {
        MyLog.dd("long press")

        // URL Span を取得する？
        val urlSpan = getTargetUrlSpan(e)

        // URL Span を Long Press で呼び出す処理
        if (urlSpan != null) {
            val context = context
            if (context is FennoRiaInterface) {
                val fennoRia = context as FennoRiaInterface
                val f = fennoRia.getCurrentFragmentAs(TimelineFragment::class.java)
                if (f == null) {
                    MyLog.ww("fragment is not TimelineFragment")
                    return
                }
                // スクロール中の ScrollingSpeedDetector を取得する
                val scrollingSpeedDetector = f.mScrollingSpeedDetector

                // 上下にスクロール中ならポップアップしない
                val isFastScrolling = scrollingSpeedDetector.isFastScrolling
                // Avoids opening the submenu when the long press fires while the list is being
                // flung.
                if (isFastScrolling) {
                    MyLog.ii("上下にスクロール中なのでURLサブメニューを表示しない")
                    return
                }

                // Here the position is used only for the log line.
                val pos = getRecyclerViewPosition(f)
                MyLog.dd("URLの長押し検出: url[" + urlSpan.url + "], pos[" + pos + "]")

                // サブメニューを表示する
                fennoRia.mainUseCaseProvider.showUrlSubMenu(context as Activity, urlSpan.url)
            }
        }
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    private fun getTargetUrlSpan(event: MotionEvent): URLSpan? {
        try {
            val text = text
            if (text !is Spanned) {
                MyLog.ww("not instance of Spanned")
                return null
            }

            var x = event.x.toInt()
            var y = event.y.toInt()

            // Converts view coordinates into layout coordinates: padding is subtracted and scroll
            // added. Example: x 120, totalPaddingLeft 16, scrollX 0 gives 104.
            x -= totalPaddingLeft
            y -= totalPaddingTop

            x += scrollX
            y += scrollY

            val layout = layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            MyLog.dd("treatKeyUp, xy[$x,$y], line[$line], off[$off]")

            // A zero-length range returns the spans that cover that single offset.
            val urls = text.getSpans(off, off, ClickableSpan::class.java)
            if (urls.isEmpty()) {
                MyLog.ww("length=0")
                return null
            }

            // Only the first ClickableSpan is checked; if it is not a URLSpan, null is returned
            // even when a URLSpan also covers the offset.
            val span = urls[0]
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

    private fun getRecyclerViewPosition(f: TimelineFragment): Int {
        val rootView = MyRowAdapterUtil.findRootView(this)

        val recyclerView = f.mRecyclerView
        // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) when the row view is not a
        // current child of this RecyclerView.
        return recyclerView.getChildAdapterPosition(rootView!!)
    }
}
