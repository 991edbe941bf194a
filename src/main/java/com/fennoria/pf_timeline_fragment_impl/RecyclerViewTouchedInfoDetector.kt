package com.fennoria.pf_timeline_fragment_impl

import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import jp.quasatro.util.MyLogger

class RecyclerViewTouchedInfoDetector(private val recyclerView: RecyclerView, private val logger: MyLogger) {
    fun detectTouchedRowInfo(x: Float, y: Float): Pair<Int/*listPosition*/, View?/*touchedChild*/> {
        // A touch outside every row gives NO_POSITION and a null view.
        val child = recyclerView.findChildViewUnder(x, y) ?: return Pair(RecyclerView.NO_POSITION, null)
        val position = recyclerView.getChildLayoutPosition(child)

        // child の translation は child 自身に考慮済みなので除外された状態で座標指定される
        val childX = x.toInt() - child.x.toInt()
        val childY = y.toInt() - child.y.toInt()
        // Row-local coordinates: a touch at x 300 on a row whose x is 40 becomes 260.
        val touchedChild = findExactChild(child, childX, childY)

        logger.dd("touched view : [${x.toInt()}, ${y.toInt()}] -> [$position] [${child.tag}] [$touchedChild] [${touchedChild?.tag}]")
        return Pair(position, touchedChild)
    }

    /**
     * child内の位置[x,y]にある一番深いネストの階層にあるViewを返す
     */
    private fun findExactChild(child: View, x: Int, y: Int): View? {
        if (child !is ViewGroup) {
            // 自身に中身はないのでこれが最終結果
            return child
        }

        // 前面にあるものを優先するために逆順処理
        val numChildren = child.childCount
        // Goes from the last child, which is drawn on top, so overlapping views resolve to the
        // front one.
        for (i in numChildren-1 downTo 0) {
            val token = child.getChildAt(i)

            // translate 込みで判定する
            val tx = token.translationX
            val ty = token.translationY

            // Recursive check if any child of RoW contains our touch
            if (x >= token.left.toFloat() + tx && x <= token.right.toFloat() + tx &&
                y >= token.top.toFloat() + ty && y <= token.bottom.toFloat() + ty) {
                // タッチ位置を含む子がいるので再帰的に処理する
                // A matching GONE view is skipped so a view behind it can be hit.
                if (token.visibility == View.GONE) {
                    logger.dd("[$i/$numChildren] GONE なので skip")
                    continue
                }
                if (token is ConstraintLayout) {
                    // Only ConstraintLayout is descended into; other ViewGroups are returned as
                    // the hit. x and y are shifted into the nested layout's own space.
                    logger.dd("[$i/$numChildren] ConstraintLayout なので子から探す")
                    return findExactChild(token, x - token.x.toInt(), y - token.y.toInt()) ?: continue
                }
                return token
            }
        }

        // Null when no visible child covers the point; the bounds checks include both edges.
        return null
    }
}
