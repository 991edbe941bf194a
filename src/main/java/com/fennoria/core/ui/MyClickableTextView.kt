package com.fennoria.core.ui

import android.annotation.SuppressLint
import android.content.Context
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import com.fennoria.core.FennoRiaInterface
import com.fennoria.pf_api.LegacyTimelineFragmentInterface
import jp.quasatro.util.MyLog

/**
 * Text view of the timeline rows whose links are handled by the timeline page shown: a tap on a
 * link goes to the page's onTextViewSingleTapURL, a long press to onTextViewLongTapURL, with the
 * row's position. Without such a page a tap opens the link itself. Touches outside links fall
 * through to the row.
 */
class MyClickableTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs),
    GestureDetector.OnGestureListener {

    private val gestureDetector = GestureDetector(context, this)

    private fun currentTimelinePage(): LegacyTimelineFragmentInterface? =
        (context as? FennoRiaInterface)?.getCurrentFragmentAs(LegacyTimelineFragmentInterface::class.java)

    private fun getTargetUrlSpan(e: MotionEvent): URLSpan? {
        try {
            val text = text
            if (text !is Spanned) {
                return null
            }
            val layout = layout ?: return null
            // タップ位置 → 行・オフセット
            val x = e.x.toInt() - totalPaddingLeft + scrollX
            val y = e.y.toInt() - totalPaddingTop + scrollY
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())
            val spans = text.getSpans(off, off, ClickableSpan::class.java)
            return spans.firstOrNull() as? URLSpan
        } catch (e: Throwable) {
            MyLog.e(e)
        }
        return null
    }

    /**
     * Only a touch on a link is taken, so the rest of the gesture reaches the row otherwise.
     */
    override fun onDown(e: MotionEvent): Boolean = getTargetUrlSpan(e) != null

    override fun onShowPress(e: MotionEvent) {}

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        val span = getTargetUrlSpan(e) ?: return false
        val page = currentTimelinePage()
        if (page != null) {
            page.onTextViewSingleTapURL(span.url, page.currentPosition(this))
        } else {
            span.onClick(this)
        }
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean = false

    override fun onLongPress(e: MotionEvent) {
        val span = getTargetUrlSpan(e) ?: return
        val page = currentTimelinePage() ?: return
        // A long press met while flicking the list would open the menu by accident.
        if (page.isFastScrolling) {
            return
        }
        page.onTextViewLongTapURL(span.url, page.currentPosition(this))
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }
}
