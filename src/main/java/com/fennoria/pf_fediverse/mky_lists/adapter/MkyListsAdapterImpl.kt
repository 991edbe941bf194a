/*
 * Connects a RecyclerView to MkyListsRenderer: the row list and config come from the renderer, and
 * binding each row is passed on to renderer.render. Each new holder registers this adapter as
 * click and long-click listener on its virtual row and thumbnail. On an event, the view is mapped
 * back to an index through CoreRendererDelegate.getItemPosition using the attached RecyclerView,
 * then sent to the matching callback in renderer.config.onRowClickListeners by view id. The pin
 * icon has its own listener that reads the pinned state the renderer stored in its tag. The
 * recyclerView field is only set between attach and detach, and position lookups need it.
 */
package com.fennoria.pf_fediverse.mky_lists.adapter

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
import java.util.LinkedList
import jp.quasatro.util.fixTextViewFallbackLineSpacingOnAndroid9OrLater

class MkyListsAdapterImpl(private val renderer: MkyListsRenderer) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    View.OnClickListener, View.OnLongClickListener {
    /**
     * Returns the renderer's own list instance, so changes made through either side are seen by
     * both.
     */
    val items: LinkedList<ListData>
        get() = renderer.items
    /**
     * Set in onAttachedToRecyclerView and cleared in onDetachedFromRecyclerView; getItemPosition
     * passes it along for the lookup.
     */
    private var recyclerView: RecyclerView? = null
    private val logger = renderer.logger

    /**
     * Each handler treats a negative result as "no valid row" and stops before indexing items.
     */
    private fun getItemPosition(view: View): Int {
        return CoreRendererDelegate.getItemPosition(view, recyclerView, renderer.items.size, logger)
    }

    override fun getItemCount(): Int {
        return renderer.items.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type are left unbound.
        if (holder !is ListsAdapterViewHolder) {
            return
        }
        val data = renderer.items[position]
        renderer.render(holder, position, data)
    }

    override fun onClick(v: View) {
        val position = getItemPosition(v)
        if (position < 0) return
        logger.dd("onClick[$position]")
        val data = renderer.items[position]
        val callback = renderer.config.onRowClickListeners ?: return
        // Both row ids go to onClick with the view, the thumbnail goes to onClickThumbnail, and
        // any other id is ignored.
        when (v.id) {
            R.id.virtual_row,
            R.id.list_row_root -> {
                callback.onClick?.invoke(data, position, v)
            }

            R.id.thumb_image -> {
                callback.onClickThumbnail?.invoke(data, position)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onLongClick(v: View): Boolean {
        val position = getItemPosition(v)
        if (position < 0) return false
        val data = renderer.items[position]
        val callback = renderer.config.onRowClickListeners ?: return false
        // Returns true only when a matching callback exists and itself returns true; a missing
        // config or callback, an unknown id or a negative position all give false, so the long
        // press is not consumed.
        return when (v.id) {
            R.id.virtual_row,
            R.id.list_row_root -> {
                callback.onLongClick?.invoke(data, position, v)
            }

            R.id.thumb_image -> {
                callback.onLongClickThumbnail?.invoke(data, position)
            }

            else -> {
                null
            }
        } ?: false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListsAdapterViewHolder {
        val binding = ListRowListsBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        val row = binding.root
        val holder = ListsAdapterViewHolder(binding)
        // Listeners are attached once per holder rather than on each bind, so recycled rows keep
        // them and the position is resolved only at click time.
        binding.virtualRow.setOnClickListener(this)
        binding.virtualRow.setOnLongClickListener(this)
        holder.binding.thumbImage.setOnClickListener(this)
        holder.binding.thumbImage.setOnLongClickListener(this)

        // ピン留めイベント
        holder.binding.addToTabImageView.setOnClickListener {
            // Looks up the position from the row root rather than from the pin view itself.
            val position = getItemPosition(row)
            if (position < 0) return@setOnClickListener
            // The tag holds the pinned state written by MkyListsRenderer.prepareViewForList, so
            // this is the state before the tap.
            val checked = holder.binding.addToTabImageView.getTag() as Boolean
            logger.dd("onCheckedChange[$position][$checked]")
            val data = renderer.items[position]
            val callback = renderer.config.onRowClickListeners ?: return@setOnClickListener
            // The trailing lambda is for the callback to run once the change is done;
            // notifyItemChanged then rebinds the row, which recomputes the pin icon from the deck.
            callback.onCheckedChangingListener?.invoke(data, position, checked) {
                logger.ii("do check")
                notifyItemChanged(position)
            }
        }

        val uiList = listOf(holder.binding.nameLineText, holder.binding.bodyText, holder.binding.memberCountLineText)
        for (ui in uiList) {
            // Android 9以上の fallbackLineSpacing を補正する
            ui.fixTextViewFallbackLineSpacingOnAndroid9OrLater()

            FontUtil.setAppTypeface(ui)
        }
        // Runs after the font setup above, so the body line spacing is applied to the text view
        // once its typeface is set.
        CoreRendererDelegate.setBodyTextLineSpacing(holder.binding.bodyText)
        binding.virtualRow.setBackgroundResource(holder.selectableItemBackgroundId)
        row.setTag(holder)
        return holder
    }

}
