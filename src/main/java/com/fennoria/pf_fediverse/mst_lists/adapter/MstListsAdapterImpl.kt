/*
 * Adapts list rows whose items and drawing belong to MstListsRenderer: the item count and binding
 * read renderer.items, and renderer.render draws each row. The adapter itself is the click and
 * long-click listener for each row's virtual row and thumbnail. It maps a tapped view back to a
 * position through CoreRendererDelegate.getItemPosition and the attached RecyclerView, then
 * dispatches by view id to renderer.config.onRowClickListeners. The RecyclerView reference exists
 * only between attach and detach, and outside that window getItemPosition is given null. The
 * add-to-tab button passes its current checked state to a listener, which refreshes the row by
 * calling back.
 */
package com.fennoria.pf_fediverse.mst_lists.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.core.ui.adapter.CoreRendererDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_timeline.R
import com.fennoria.pf_timeline.databinding.ListRowListsBinding
import com.fennoria.pf_timeline.lists.ListsAdapterViewHolder
import com.fennoria.shared_core.util.FontUtil
import jp.quasatro.util.fixTextViewFallbackLineSpacingOnAndroid9OrLater
import java.util.LinkedList

class MstListsAdapterImpl(private val renderer: MstListsRenderer) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    View.OnClickListener, View.OnLongClickListener {
    private val logger = renderer.logger
    private var mRecyclerView: RecyclerView? = null
    /**
     * A negative result means the view could not be matched to a row, and every caller here
     * returns early on it.
     */
    private fun getItemPosition(targetView: View): Int {
        return CoreRendererDelegate.getItemPosition(targetView, mRecyclerView, renderer.items.size, logger)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun getItemCount(): Int {
        return renderer.items.size
    }

    /**
     * Reads through to renderer.items on each access, so the adapter and the renderer see the same
     * list reference.
     */
    val items: LinkedList<ListData>
        get() = renderer.items

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only creates ListsAdapterViewHolder, so any other holder is left
        // unbound.
        if (holder !is ListsAdapterViewHolder) {
            return
        }
        val listData = renderer.items[position]
        renderer.render(holder, position, listData)
    }

    override fun onClick(v: View) {
        val position = getItemPosition(v)
        if (position < 0) {
            return
        }
        logger.dd("onClick[$position]")
        val listData = renderer.items[position]
        // With no listener set the tap is ignored, and a null individual callback is also a no-op
        // because of the ?.invoke.
        val onRowClickListeners = renderer.config.onRowClickListeners ?: return
        when (v.id) {
            // virtual_row and list_row_root both count as a row tap, while thumb_image goes to the
            // thumbnail callback.
            R.id.virtual_row, R.id.list_row_root -> onRowClickListeners.onClick?.invoke(listData, position, v)
            R.id.thumb_image -> onRowClickListeners.onClickThumbnail?.invoke(listData, position)
            else -> {
                // do nothing
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        mRecyclerView = null
    }

    override fun onLongClick(v: View): Boolean {
        val position = getItemPosition(v)
        if (position < 0) {
            return false
        }
        val listData = renderer.items[position]
        val onRowClickListeners = renderer.config.onRowClickListeners ?: return false
        return when (v.id) {
            // Comparing with true turns a missing listener or callback into false, so the long
            // press is reported as not consumed.
            R.id.virtual_row, R.id.list_row_root -> onRowClickListeners.onLongClick?.invoke(listData, position, v) == true
            R.id.thumb_image -> onRowClickListeners.onLongClickThumbnail?.invoke(listData, position) == true
            else -> {
                // do nothing
                false
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListsAdapterViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ListRowListsBinding.inflate(inflater, parent, false)
        val layout = binding.root
        val holder = ListsAdapterViewHolder(binding)

        binding.virtualRow.setOnClickListener(this@MstListsAdapterImpl)
        binding.virtualRow.setOnLongClickListener(this@MstListsAdapterImpl)
        holder.binding.thumbImage.setOnClickListener(this@MstListsAdapterImpl)
        holder.binding.thumbImage.setOnLongClickListener(this@MstListsAdapterImpl)
        holder.binding.addToTabImageView.setOnClickListener { _ ->
            val position = getItemPosition(layout)
            if (position < 0) {
                return@setOnClickListener
            }

            // When tapped, the tag must already hold a Boolean, since the as cast throws on null
            // or any other type, and this class never sets it.
            val checked = holder.binding.addToTabImageView.tag as Boolean
            logger.dd("onCheckedChange[$position][$checked]")
            val listData = renderer.items[position]
            val onRowClickListeners = renderer.config.onRowClickListeners

            // The listener gets a callback: calling it rebinds only this row through
            // notifyItemChanged, so render can show the new state. If the listener never calls it,
            // the row keeps its old look.
            onRowClickListeners?.onCheckedChangingListener?.invoke(listData, position, checked) {
                logger.ii("do check")
                notifyItemChanged(position)
            }
        }

        // textView のフォントと行間補正
        for (textView in arrayOf(
            holder.binding.nameLineText,
            holder.binding.bodyText,
            holder.binding.memberCountLineText
        )) {
            // Font and line-spacing fixes are applied once per created holder, not on every bind,
            // so they persist across recycling.
            textView.fixTextViewFallbackLineSpacingOnAndroid9OrLater()
            FontUtil.setAppTypeface(textView)
        }
        CoreRendererDelegate.setBodyTextLineSpacing(holder.binding.bodyText)

        // The holder supplies the selectable background resource, and it goes on virtualRow, which
        // is the view that receives row taps.
        val backResId = holder.selectableItemBackgroundId
        binding.virtualRow.setBackgroundResource(backResId)

        layout.tag = holder
        return holder
    }
}
