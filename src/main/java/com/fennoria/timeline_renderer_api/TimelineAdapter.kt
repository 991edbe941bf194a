package com.fennoria.timeline_renderer_api

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.db_api.listdata.ListData
import java.util.LinkedList

/**
 * RecyclerView adapter of a timeline. Rows are drawn by the renderer, which also holds the list
 * and the config; the implementation decides how rows are inflated and how mute is judged.
 */
abstract class TimelineAdapter(val renderer: TimelineRenderer) :
    RecyclerView.Adapter<TimelineAdapterViewHolder>() {

    /**
     * The renderer's list itself, not a copy.
     */
    val items: LinkedList<ListData>
        get() = renderer.items

    val config: TimelineAdapterConfig
        get() = renderer.config

    abstract fun isSameActivity(activity: Activity): Boolean

    abstract fun isSameFragment(fragment: Fragment): Boolean

    /**
     * Position of the first row that is not muted, or RecyclerView.NO_POSITION when there is none.
     */
    abstract fun getFirstNonMuteItemPosition(): Int

    /**
     * Position of the first visible row that is not a muted or dummy row.
     */
    abstract fun findFirstRealVisibleItemPosition(): Int

    abstract fun isMuting(position: Int): Boolean

    /**
     * Indexes of the rows now shown on screen.
     */
    abstract val visibleIndexes: List<Int>

    /**
     * Redraws the given rows with their complementary data. Returns false when none of them was
     * visible.
     */
    abstract fun notifyDataSetChangedWithComplementaryRendering(positions: ArrayList<Int>): Boolean

    /**
     * Redraws the rows after emoji images were loaded.
     */
    abstract fun notifyDataSetChangedForEmojiRedrawing(needsRelayout: Boolean)

    /**
     * Keeps an animated emoji drawable so that it keeps running while the rows show it.
     */
    abstract fun storeAnimationDrawable(drawable: Drawable)

    /**
     * The number of animated emoji drawables kept (the emoji animation timer's GC and idle checks).
     */
    abstract fun getAnimationDrawableCount(): Int

    /**
     * Starts or stops every kept animated emoji drawable.
     */
    abstract fun setAnimationState(animating: Boolean)

    interface OnRowClickListener {
        fun onClick(rowData: ListData, position: Int, rowView: View)
        fun onLongClick(rowData: ListData, position: Int, rowView: View): Boolean
        fun onClickThumbnail(rowData: ListData, position: Int)
        fun onLongClickThumbnail(rowData: ListData, position: Int): Boolean
        fun onClickReplyThumbnail(rowData: ListData, position: Int)
        fun onClickPicture(v: View, rowData: ListData, position: Int, pictureIndex: Int)
        fun onLongClickPicture(v: View, rowData: ListData, position: Int, pictureIndex: Int): Boolean
        fun onClickQuoteArea(rowData: ListData, position: Int)
    }

    /**
     * Row handlers. A null handler means that event is not handled.
     */
    data class OnRowClickListeners(
        val onClick: ((ListData, Int, View) -> Unit)? = null,
        val onLongClick: ((ListData, Int, View) -> Boolean)? = null,
        val onCwButtonClick: ((ListData, Int) -> Unit)? = null,
        val onClickThumbnail: ((ListData, Int) -> Unit)? = null,
        val onLongClickThumbnail: ((ListData, Int) -> Boolean)? = null,
        val onClickReplyThumbnail: ((ListData, Int) -> Unit)? = null,
        val onClickPicture: ((View, ListData, Int, Int) -> Unit)? = null,
        val onLongClickPicture: ((View, ListData, Int, Int) -> Boolean)? = null,
        val onClickQuoteArea: ((ListData, Int) -> Unit)? = null,
        val onClickVoteArea: ((ListData, Int) -> Unit)? = null,
        val onClickLinkArea: ((ListData, Int) -> Unit)? = null,
        val onLongClickLinkArea: ((ListData, Int) -> Boolean)? = null,
    )
}
