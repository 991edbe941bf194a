package com.fennoria.core.ui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

/**
 * Row helpers the list adapters and renderers share.
 */
object CoreRendererDelegate {

    /**
     * The adapter position of the row holding view, or -1 when there is no list, the row root is
     * not found, or the position is outside 0 until itemCount (a removed row, or a list that
     * shrank since the last layout).
     */
    @JvmStatic
    fun getItemPosition(view: View, recyclerView: RecyclerView?, itemCount: Int, logger: MyLogger): Int {
        if (recyclerView == null) return -1

        val rootView = findRootView(view)
        if (rootView == null) {
            logger.ww("but root view not found")
            return -1
        }

        val position = recyclerView.getChildAdapterPosition(rootView)
        logger.dd { "[$position]" }
        if (position < 0 || position >= itemCount) {
            logger.ww("invalid position[$position]")
            return -1
        }
        return position
    }

    @JvmStatic
    fun findRootView(view: View): View? = MyRowAdapterUtil.findRootView(view)

    @JvmStatic
    fun setBodyTextLineSpacing(bodyText: TextView) = MyRowAdapterUtil.setBodyTextLineSpacing(bodyText)

    /**
     * Square bounds from the text width: half the width plus 7.5, truncated to whole sp. Example:
     * 20 gives 17sp.
     */
    @JvmStatic
    fun setDrawableIconSize(context: Context, d: Drawable, width: Float) {
        val iconSize = TkUtil.spToPixel(context, (width * 0.5 + 7.5).toInt().toFloat()).toInt()
        d.setBounds(0, 0, iconSize, iconSize)
    }
}
