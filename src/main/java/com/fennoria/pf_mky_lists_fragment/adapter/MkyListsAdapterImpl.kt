/*
 * Shows list rows in a RecyclerView by keeping the data and drawing in the renderer: item count
 * and items come from renderer.items, and each bind is passed to renderer.render. The adapter
 * creates every row holder, registers itself as the click and long-click listener for the row and
 * thumbnail, and picks the action by view id. Each click is turned back into an adapter position
 * through the attached RecyclerView, then sent to the matching callback in
 * renderer.config.onRowClickListeners. The pin icon has its own click handler, which reads the
 * state the renderer stored during bind.
 */
package com.fennoria.pf_mky_lists_fragment.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_mky_lists_fragment.R
import com.fennoria.pf_timeline_fragment_impl.databinding.ListRowListsBinding
import com.fennoria.pf_timeline_fragment_impl.lists.ListsAdapterViewHolder
import com.fennoria.shared_core.util.FontUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.fixTextViewFallbackLineSpacingOnAndroid9OrLater
import java.util.LinkedList

class MkyListsAdapterImpl(
    private val renderer: MkyListsRenderer,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener, View.OnLongClickListener {

    private val logger: MyLogger = renderer.logger
    /**
     * Set only between attach and detach, so position lookups made after detach get null here.
     */
    private var mRecyclerView: RecyclerView? = null

    /**
     * Returns the renderer's own list instance, so changes made through either side are seen by
     * both.
     */
    val items: LinkedList<ListData>
        get() = renderer.items

    override fun getItemCount(): Int {
        return renderer.items.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        mRecyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListsAdapterViewHolder {
        val view: View
        val holder: ListsAdapterViewHolder
        val binding = ListRowListsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        view = binding.root
        holder = ListsAdapterViewHolder(binding)
        // Listeners are attached once per created holder rather than on each bind, and the adapter
        // itself is the listener, so onClick and onLongClick must tell the views apart by id.
        binding.virtualRow.setOnClickListener(this)
        binding.virtualRow.setOnLongClickListener(this)

        // サムネイルのクリックイベントをセット
        holder.binding.thumbImage.setOnClickListener(this)
        holder.binding.thumbImage.setOnLongClickListener(this)

        // The pin's checked state is read from the tag that the renderer sets on each bind. The
        // callback gets a completion lambda that rebinds the row, which recomputes the pin from
        // the deck.
        holder.binding.addToTabImageView.setOnClickListener {
            val position = getItemPosition(view)
            // A negative position means the view no longer maps to an item, so the click is
            // dropped.
            if (position < 0) {
                return@setOnClickListener
            }

            val checked = holder.binding.addToTabImageView.tag as Boolean
            logger.dd("onCheckedChange[$position][$checked]")

            val item = renderer.items[position]
            renderer.config.onRowClickListeners?.onCheckedChangingListener?.invoke(item, position, checked) {
                logger.ii("do check")
                notifyItemChanged(position)
            }
        }

        arrayOf(holder.binding.nameLineText, holder.binding.bodyText, holder.binding.memberCountLineText).forEach {
            fixTextViewFallbackLineSpacingOnAndroid9OrLater(it)
            FontUtil.setAppTypeface(it)
        }

        RendererDelegate.setBodyTextLineSpacing(holder.binding.bodyText)

        // selectableItemBackgroundを復元
        binding.virtualRow.setBackgroundResource(holder.selectableItemBackgroundId)

        // Stores the holder on the root view.
        view.tag = holder
        return holder
    }

    private fun getItemPosition(view: View): Int {
        return RendererDelegate.getItemPosition(view, mRecyclerView, renderer.items.size, logger)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        // Only ListsAdapterViewHolder instances are bound, and onCreateViewHolder creates no other
        // kind.
        if (holder !is ListsAdapterViewHolder) return

        val listData = renderer.items[i]

        // レイアウトとバインド
        renderer.render(holder, i, listData)
    }

    override fun onClick(view: View) {

        val position = getItemPosition(view)
        if (position < 0) {
            return
        }
        logger.dd("onClick[$position]")

        val myList = renderer.items[position]

        // The virtual row and the row root share the row callback, the thumbnail has its own
        // callback, and clicks on any other id are ignored.
        when (view.id) {
            R.id.virtual_row,
            R.id.list_row_root-> {
                renderer.config.onRowClickListeners?.onClick?.invoke(myList, position, view)
            }
            R.id.thumb_image -> {
                renderer.config.onRowClickListeners?.onClickThumbnail?.invoke(myList, position)
            }
        }
    }

    override fun onLongClick(view: View): Boolean {
        val position = getItemPosition(view)
        if (position < 0) {
            return false
        }

        val list = renderer.items[position]

        return when (view.id) {
            R.id.virtual_row,
            R.id.list_row_root -> {
                // If no listener is set, false is returned so the long click is not consumed.
                renderer.config.onRowClickListeners?.onLongClick?.invoke(list, position, view) ?: false
            }
            R.id.thumb_image -> {
                renderer.config.onRowClickListeners?.onLongClickThumbnail?.invoke(list, position) ?: false
            }
            else -> false
        }
    }
}
