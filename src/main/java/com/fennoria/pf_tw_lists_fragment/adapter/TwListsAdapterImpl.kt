/*
 * RecyclerView adapter that shows ListData rows from the renderer's items list and hands each
 * row's binding to renderer.render. It registers itself as the click and long-click listener for
 * every row and thumbnail, and routes those events to the optional callbacks in
 * renderer.config.onRowClickListeners. The RecyclerView is kept only while attached, so that a
 * clicked view can be turned back into a position. Any event whose position cannot be resolved is
 * dropped.
 */
package com.fennoria.pf_tw_lists_fragment.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_timeline_fragment_impl.databinding.ListRowListsBinding
import com.fennoria.pf_timeline_fragment_impl.lists.ListsAdapterViewHolder
import com.fennoria.pf_tw_lists_fragment.R
import com.fennoria.shared_core.util.FontUtil

import jp.quasatro.util.fixTextViewFallbackLineSpacingOnAndroid9OrLater

import java.util.LinkedList

/**
 * List表示用Adapter
 */
internal class TwListsAdapterImpl(private val renderer: TwListsRenderer) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    View.OnClickListener,
    View.OnLongClickListener
{

    val logger = renderer.logger

    // Non-null only between attach and detach; getItemPosition passes it to RendererDelegate, so
    // position lookups depend on the adapter being attached.
    private var mRecyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        mRecyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListsAdapterViewHolder {

        // create view holder
        val binding = ListRowListsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val v = binding.root
        val holder = ListsAdapterViewHolder(binding)

        binding.virtualRow.setOnClickListener(this)
        binding.virtualRow.setOnLongClickListener(this)
        holder.binding.thumbImage.setOnClickListener(this)
        holder.binding.thumbImage.setOnLongClickListener(this)
        // The add-to-tab icon keeps its checked state as a Boolean in its tag. The listener
        // receives that state and a callback that redraws just this row once the change is
        // accepted.
        holder.binding.addToTabImageView.setOnClickListener(View.OnClickListener {
            // The position is looked up from the row root at click time rather than captured here,
            // because the holder is reused for other positions.
            val position = getItemPosition(v)
            if (position < 0) {
                return@OnClickListener
            }
            val check = holder.binding.addToTabImageView.tag as Boolean
            logger.dd("onCheckedChange[$position][$check]")

            val item = renderer.items[position]
            renderer.config.onRowClickListeners?.onCheckedChangingListener?.invoke(item, position, check) {
                logger.ii("do check")
                notifyItemChanged(position)
            }
        })

        arrayOf(
            holder.binding.nameLineText,
            holder.binding.bodyText,
            holder.binding.memberCountLineText
        ).forEach {
            it.fixTextViewFallbackLineSpacingOnAndroid9OrLater()
            FontUtil.setAppTypeface(it)
        }
        RendererDelegate.setBodyTextLineSpacing(holder.binding.bodyText)

        binding.virtualRow.setBackgroundResource(holder.selectableItemBackgroundId)

        // Storing the holder on the root view lets code that only has the row view get back to its
        // holder.
        v.tag = holder

        // return
        return holder
    }

    // Yields a negative value when the view cannot be mapped to an item, and every caller returns
    // early in that case.
    private fun getItemPosition(view: View): Int {
        return RendererDelegate.getItemPosition(view, mRecyclerView, renderer.items.size, logger)
    }

    override fun getItemCount(): Int {
        return renderer.items.size
    }

    // Only ListsAdapterViewHolder instances are rendered; onCreateViewHolder creates no other
    // holder type.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // ListsAdapterViewHolder 以外は無視する
        if (holder !is ListsAdapterViewHolder) return

        val item = renderer.items[position]

        renderer.render(holder, position, item)
    }

    fun getItems(): LinkedList<ListData> {
        return renderer.items
    }

    override fun onClick(v: View) {
        val position = getItemPosition(v)
        if (position < 0) {
            return
        }

        logger.dd("onClick[$position]")

        val item = renderer.items[position]
        renderer.config.onRowClickListeners?.let {
            // The row and root ids open the item, and the thumbnail id runs the thumbnail
            // callback. Views with any other id do nothing.
            when (v.id) {
                R.id.virtual_row, R.id.list_row_root -> {
                    it.onClick?.invoke(item, position, v)
                }
                R.id.thumb_image -> {
                    it.onClickThumbnail?.invoke(item, position)
                }
            }
        }
    }

    override fun onLongClick(v: View): Boolean {
        val position = getItemPosition(v)
        if (position < 0) {
            return false
        }

        val item = renderer.items[position]
        renderer.config.onRowClickListeners?.let {
            // The listener's result decides whether the long click is consumed. A missing listener
            // or an unknown view id yields false, so the event is not consumed.
            return when (v.id) {
                R.id.virtual_row, R.id.list_row_root -> {
                    val onLongClickListener = it.onLongClick
                    onLongClickListener?.invoke(item, position, v) ?: false
                }
                R.id.thumb_image -> {
                    val onLongClickThumbnailListener = it.onLongClickThumbnail
                    onLongClickThumbnailListener?.invoke(item, position) ?: false
                }
                else -> false
            }
        }
        // Reached only when no onRowClickListeners are configured.
        return false
    }
}
