/*
 * Turns a touch point in RecyclerView coordinates into the touched row's layout position plus the
 * innermost visible view hit inside that row. findChildViewUnder picks the row, the point is
 * shifted into row space, and findExactChild walks the children, descending only through
 * ConstraintLayout ones.
 */
package com.fennoria.pf_core

import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import jp.quasatro.util.MyLogger

class RecyclerViewTouchedInfoDetector(
    private val recyclerView: RecyclerView,
    private val logger: MyLogger,
) {

    /**
     * Coordinates are relative to view's own top-left. A non-ViewGroup is returned as the hit with
     * no bounds check. Children are scanned last to first, so the one drawn on top wins, with
     * inclusive edges shifted by translation.
     */
    private fun findExactChild(view: View, xInChild: Int, yInChild: Int): View? {
        if (view !is ViewGroup) {
            return view
        }

        val childCount = view.childCount
        for (i in (childCount - 1) downTo 0) {
            val child = view.getChildAt(i)

            val translationX = child.translationX
            val translationY = child.translationY
            if (xInChild >= child.left + translationX && xInChild <= child.right + translationX &&
                yInChild >= child.top + translationY && yInChild <= child.bottom + translationY
            ) {
                if (child is ConstraintLayout && child.visibility != View.GONE) {
                    logger.dd("[$i/$childCount] ConstraintLayout なので子から探す")
                    // Shifts the point into the child's space: x 120, left 100 and translationX 5
                    // give 15. A null result moves on to earlier siblings instead of returning the
                    // layout itself.
                    return findExactChild(
                        child,
                        xInChild - (child.left + translationX).toInt(),
                        yInChild - (child.top + translationY).toInt(),
                    ) ?: continue
                }

                // Only GONE is skipped; an INVISIBLE child can still be returned.
                if (child.visibility != View.GONE) {
                    return child
                } else {
                    logger.dd("[$i/$childCount] GONE なので skip")
                }
            }
        }
        return null
    }

    fun detectTouchedRowInfo(x: Float, y: Float): Pair<Int, View?> {
        val view = recyclerView.findChildViewUnder(x, y)
            ?: return Pair(
                first = RecyclerView.NO_POSITION,
                second = null,
            )
        val touchedPosition = recyclerView.getChildLayoutPosition(view)

        // view.x already includes translation, matching the offsets findExactChild applies one
        // level down.
        val exactChild = findExactChild(
            view,
            x.toInt() - view.x.toInt(),
            y.toInt() - view.y.toInt(),
        )

        logger.dd("touched view : [${x.toInt()}, ${y.toInt()}] -> [$touchedPosition] [${view.tag}] [$exactChild] [${exactChild?.tag}]")
        return Pair(touchedPosition, exactChild)
    }

}
