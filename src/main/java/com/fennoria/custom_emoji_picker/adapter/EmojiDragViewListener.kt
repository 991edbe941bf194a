/*
 * Turns a press, move and release gesture into drag callbacks. DOWN hides dragView and calls
 * onDragStart. Each MOVE adds the raw screen delta to a running total and reports it to
 * onDragging. UP, POINTER_UP or CANCEL shows the view again, passes the total to onMoveTo unless
 * cancelled, and then calls onDragEnd. When canMove returns false, the event is not consumed and
 * no state changes.
 */
package com.fennoria.custom_emoji_picker.adapter

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import jp.quasatro.util.MyLogger

internal class EmojiDragViewListener(
    private val dragView: ImageView,
    private val logger: MyLogger,
    private val canMove: () -> Boolean,
    private val onMoveTo: (diffX: Int, diffY: Int) -> Unit,
    private val onDragStart: () -> Unit,
    private val onDragging: (diffX: Int, diffY: Int) -> Unit,
    private val onDragEnd: () -> Unit,
) : View.OnTouchListener {
    /**
     * This is the last raw position seen. DOWN records it at the bottom of onTouch, so the first
     * MOVE delta is measured from the press point.
     */
    private var oldX: Int = 0
    private var oldY: Int = 0
    private var movedDiffX = 0
    private var movedDiffY = 0
    /**
     * Ensures onDragEnd runs at most once per onDragStart, even if several end events arrive.
     */
    private var dragging = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, e: MotionEvent): Boolean {
        if (!canMove()) {
            return false
        }

        val x = e.rawX.toInt()
        val y = e.rawY.toInt()
        val diffX = x - oldX
        val diffY = y - oldY

        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                logger.dd { "onTouch(Down)" }
                // ドラッグ開始
                // ドラッグ対象は見えないようにしておく
                dragView.visibility = View.INVISIBLE
                movedDiffX = 0
                movedDiffY = 0
                dragging = true
                onDragStart()
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                // An end event without a preceding DOWN, for example when canMove was false at
                // press time, is consumed without any callbacks.
                if (!dragging) {
                    return true
                }
                dragging = false
                logger.dd { "onTouch(Up or PointerUp): (${movedDiffX}px, ${movedDiffY}px)" }

                // ドラッグ終了
                dragView.visibility = View.VISIBLE

                // The final total is delivered before onDragEnd. A cancelled gesture moves nothing.
                if (e.action != MotionEvent.ACTION_CANCEL) onMoveTo(movedDiffX, movedDiffY)
                onDragEnd()
            }

            MotionEvent.ACTION_MOVE -> {
                // 移動処理
                movedDiffX += diffX
                movedDiffY += diffY
                onDragging(movedDiffX, movedDiffY)

                oldX = x
                oldY = y
                return true
            }
        }

        // Reached for DOWN and the end actions, so the next delta starts from this event's
        // position.
        oldX = x
        oldY = y

        return true
    }
}
