/*
 * A RecyclerView adapter that owns no data and reads rows from the renderer's items list. It draws
 * each row through renderer.render and sends taps to the callbacks in
 * renderer.config.onRowClickListeners. It registers itself once per view holder as the click and
 * long-click listener for the row and its thumbnail. At click time it works out the adapter
 * position through RendererDelegate, using the RecyclerView stored while attached. The add-to-tab
 * icon sends its current checked state to a confirmation callback, which redraws the row only when
 * the change is accepted.
 */
package com.fennoria.pf_mst_lists_fragment.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_mst_lists_fragment.R
import com.fennoria.pf_timeline_fragment_impl.databinding.ListRowListsBinding
import com.fennoria.pf_timeline_fragment_impl.lists.ListsAdapterViewHolder
import com.fennoria.shared_core.util.FontUtil
import java.util.LinkedList
import jp.quasatro.util.fixTextViewFallbackLineSpacingOnAndroid9OrLater

class MstListsAdapterImpl
(
    private val renderer: MstListsRenderer,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener, View.OnLongClickListener {

    val logger = renderer.logger

    // Listeners are attached here once per holder, not on every bind. Because holders are reused
    // for different rows, each handler looks up the current position when the click happens
    // instead of capturing it.
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ListsAdapterViewHolder {
        val binding = ListRowListsBinding.inflate(
            LayoutInflater.from(parent.context), parent, false)
        val root = binding.root
        val viewHolder = ListsAdapterViewHolder(binding)
        binding.virtualRow.setOnClickListener(this)
        binding.virtualRow.setOnLongClickListener(this)
        viewHolder.binding.thumbImage.setOnClickListener(this)
        viewHolder.binding.thumbImage.setOnLongClickListener(this)
        // The position is resolved from the row's root view rather than the clicked icon. A
        // negative result means the row can no longer be located, and the click is ignored.
        viewHolder.binding.addToTabImageView.setOnClickListener { v ->
            val position = getItemPosition(root)
            if (position < 0) {
                return@setOnClickListener
            }
            // The icon's tag must hold a Boolean, or this cast throws.
            val checked = viewHolder.binding.addToTabImageView.tag as Boolean
            logger.dd("onCheckedChange[$position][$checked]")
            // コールバックで確認を促す
            val listData = renderer.items[position]
            renderer.config.onRowClickListeners?.onCheckedChangingListener?.let {
                // The listener receives a callback to invoke once the change is approved. Only
                // then is the row rebound through notifyItemChanged, so nothing redraws if the
                // callback is never called.
                it(listData, position, checked) {
                    logger.ii("do check")
                    notifyItemChanged(position)
                }
            }
        }
        for (textView in arrayOf(
            viewHolder.binding.nameLineText,
            viewHolder.binding.bodyText,
            viewHolder.binding.memberCountLineText)) {
            textView.fixTextViewFallbackLineSpacingOnAndroid9OrLater()
            FontUtil.setAppTypeface(textView)
        }
        RendererDelegate.setBodyTextLineSpacing(viewHolder.binding.bodyText)
        binding.virtualRow.setBackgroundResource(viewHolder.selectableItemBackgroundId)
        root.tag = viewHolder
        return viewHolder
    }

    // Returns a negative value when the position cannot be resolved, and every caller treats that
    // as "ignore the event". The lookup depends on mRecyclerView, which is null while the adapter
    // is detached.
    private fun getItemPosition(v: View): Int {
        return RendererDelegate.getItemPosition(v, mRecyclerView, renderer.items.size, logger)
    }

    override fun getItemCount(): Int {
        return renderer.items.size
    }

    // Exposes the renderer's own list, so adding or removing items here must be followed by a
    // matching notify call on this adapter.
    val items: LinkedList<ListData>
        get() = renderer.items

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Stored for getItemPosition and cleared again on detach.
        mRecyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type are left unbound.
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
        renderer.config.onRowClickListeners?.let {
            // Taps on either virtual_row or list_row_root go to onClick, and thumbnail taps go to
            // onClickThumbnail. Any other id, a null listener set, or a null callback does
            // nothing.
            when (v.id) {
                R.id.virtual_row, R.id.list_row_root -> {
                    it.onClick?.let { it(listData, position, v) }
                }
                R.id.thumb_image -> {
                    it.onClickThumbnail?.let { it(listData, position) }
                }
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
        // Stays false unless a matching callback returns true. That way an unhandled long press,
        // such as one on a thumbnail with no onLongClickThumbnail, is reported as not consumed.
        var consumed = false
        val listData = renderer.items[position]
        renderer.config.onRowClickListeners?.let {
            when (v.id) {
                R.id.virtual_row, R.id.list_row_root -> {
                    consumed = it.onLongClick?.let { it(listData, position, v) } ?: consumed
                }
                R.id.thumb_image -> {
                    consumed = it.onLongClickThumbnail?.invoke(listData, position) ?: consumed
                }
            }
        }
        return consumed
    }

    private var mRecyclerView: RecyclerView? = null
}
