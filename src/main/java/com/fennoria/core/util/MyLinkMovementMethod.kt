/*
 * Handles taps on clickable spans in a TextView by mapping each ACTION_DOWN or ACTION_UP to a
 * character offset and looking for a ClickableSpan there. A hit on DOWN selects the span's text,
 * and a hit on UP fires it. The exception is a URLSpan inside a FennoRiaInterface context, whose
 * URL goes to openExternalBrowser instead. Misses clear the selection, and every other action goes
 * straight to LinkMovementMethod. getInstance hands out one shared instance.
 */
package com.fennoria.core.util

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView
import com.fennoria.core.FennoRiaInterface
import jp.quasatro.util.MyLog

class MyLinkMovementMethod : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            val x = event.x.toInt()
            val y = event.y.toInt()

            // Padding is subtracted and scroll added to move from view to layout coordinates; for
            // example y=120 with totalPaddingTop 20 and scrollY 300 gives layout y 400.
            val x2 = x - widget.totalPaddingLeft
            val y2 = y - widget.totalPaddingTop

            val x3 = x2 + widget.scrollX
            val y3 = y2 + widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y3)
            val offset = layout.getOffsetForHorizontal(line, x3.toFloat())

            val link = buffer.getSpans(offset, offset, ClickableSpan::class.java)

            if (link.isNotEmpty()) {
                if (action == MotionEvent.ACTION_UP) {
                    // When several spans cover the offset, only the first one returned is acted
                    // on.
                    val linkSpan = link[0]
                    if ((linkSpan is URLSpan)) {
                        // TwitPane上ならURLSpanは外部ブラウザで開く
                        val c = widget.context
                        var isFennoRia = false
                        if (c is FennoRiaInterface) {
                            isFennoRia = true
                        }
                        MyLog.dd(": UP of UrlSpan: url[" + linkSpan.url + "], FennoRia?[" + isFennoRia + "]")
                        // Inside a FennoRiaInterface context a URLSpan opens in the external
                        // browser, and the span's own onClick is skipped.
                        if (isFennoRia) {
                            (c as FennoRiaInterface).openExternalBrowser(linkSpan.url)
                            return true
                        }
                    }
                    // Non-URL spans, and URLSpans outside a FennoRiaInterface context, run their
                    // own onClick.
                    link[0].onClick(widget)
                } else if (action == MotionEvent.ACTION_DOWN) {
                    // Selecting the span's range on DOWN highlights it; returning true below keeps
                    // this DOWN away from LinkMovementMethod.
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]))
                }
                return true
            } else {
                // A touch that hits no span clears any earlier highlight, then falls through to
                // LinkMovementMethod.
                Selection.removeSelection(buffer)
            }
        }

        return super.onTouchEvent(widget, buffer, event)
    }

    companion object {
        /**
         * Created on the first getInstance call and reused after that; as a public var it can also
         * be replaced from outside.
         */
        var sInstance: MyLinkMovementMethod? = null

        fun getInstance(): MovementMethod {
            if (sInstance == null)
                sInstance = MyLinkMovementMethod()

            return sInstance as MyLinkMovementMethod
        }
    }
}
