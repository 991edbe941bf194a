/*
 * Adapts the renderer's shared LinkedList of ListData rows to a RecyclerView, leaving all row
 * drawing to TwListsRenderer and only wiring up input here. Each holder created here registers
 * this adapter as the click and long-click listener on its virtual row and thumbnail, and gives
 * the pin icon its own click handler. A tapped view is mapped back to an adapter position through
 * CoreRendererDelegate, using the RecyclerView stored while attached. The event is then dispatched
 * by view id to the optional callbacks in renderer.config.onRowClickListeners.
 */
package com.fennoria.pf_tw.lists.adapter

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

import jp.quasatro.util.MyLogger
import jp.quasatro.util.fixTextViewFallbackLineSpacingOnAndroid9OrLater

class TwListsAdapterImpl(private val renderer: TwListsRenderer) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    View.OnClickListener,
    View.OnLongClickListener {

    /**
     * Set in onAttachedToRecyclerView and cleared in onDetachedFromRecyclerView, so position
     * lookups receive null while the adapter is detached.
     */
    private var mRecyclerView: RecyclerView? = null

    private val logger: MyLogger = renderer.logger

    /**
     * Resolves a clicked view to its row index, bounded by the current item count; callers treat a
     * negative result as no valid row and ignore the event.
     */
    private fun getItemPosition(view: View): Int {
        return CoreRendererDelegate.getItemPosition(
            view,
            mRecyclerView,
            renderer.items.size,
            logger
        )
    }

    override fun getItemCount(): Int {
        return renderer.items.size
    }

    val items: LinkedList<ListData>
        get() = renderer.items

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        // onCreateViewHolder only produces ListsAdapterViewHolder, so any other holder type is
        // left unbound.
        if (holder !is ListsAdapterViewHolder) {
            return
        }
        val data = renderer.items[i]
        renderer.render(holder, i, data)
    }

    override fun onClick(v: View) {
        val itemPosition = getItemPosition(v)
        if (itemPosition < 0) {
            return
        }
        logger.dd("onClick[$itemPosition]")

        val data = renderer.items[itemPosition]

        // With no listener set, the tap is dropped. The virtual row and the root share the row
        // callback, the thumbnail has its own, and other ids do nothing.
        renderer.config.onRowClickListeners?.run {
            when (v.id) {
                R.id.virtual_row, R.id.list_row_root -> {
                    onClick?.invoke(data, itemPosition, v)
                }
                R.id.thumb_image -> onClickThumbnail?.invoke(data, itemPosition)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        mRecyclerView = null
    }

    override fun onLongClick(v: View): Boolean {
        val itemPosition = getItemPosition(v)
        if (itemPosition < 0) {
            return false
        }
        val data = renderer.items[itemPosition]

        // Returns true only when a matching callback exists and itself returns true; otherwise
        // false, so the long press is not reported as consumed.
        return renderer.config.onRowClickListeners?.run {
            when (v.id) {
                R.id.virtual_row, R.id.list_row_root -> {
                    onLongClick?.invoke(data, itemPosition, v) ?: false
                }
                R.id.thumb_image -> onLongClickThumbnail?.invoke(data, itemPosition) ?: false
                else -> false
            }
        } ?: false
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ListsAdapterViewHolder {
        // Viewを生成してLayoutInflaterでレイアウトを構築する
        val inflater = LayoutInflater.from(parent.context)
        // attachToParent is false because RecyclerView adds the item view to its parent itself.
        val binding = ListRowListsBinding.inflate(inflater, parent, false)
        val root = binding.root

        // Viewを指定して、ViewHolderを生成する
        val holder = ListsAdapterViewHolder(binding)

        binding.virtualRow.setOnClickListener(this)
        binding.virtualRow.setOnLongClickListener(this)

        holder.binding.thumbImage.setOnClickListener(this)
        holder.binding.thumbImage.setOnLongClickListener(this)
        // The pin icon resolves its position from the row root rather than from itself. Its tag
        // holds the Boolean pin state written by TwListsRenderer during render, passed to the
        // callback as the current state.
        holder.binding.addToTabImageView.setOnClickListener {
            val itemPosition = getItemPosition(root)
            if (itemPosition < 0) {
                return@setOnClickListener
            }
            val validChecked = holder.binding.addToTabImageView.tag as Boolean
            logger.dd("onCheckedChange[$itemPosition][$validChecked]")

            val data = renderer.items[itemPosition]

            renderer.config.onRowClickListeners?.run {
                // If the callback calls the trailing lambda, the row is rebound, so the renderer
                // redraws the pin icon and rewrites its tag.
                onCheckedChangingListener?.invoke(data, itemPosition, validChecked) {
                    logger.ii("do check")
                    notifyItemChanged(itemPosition)
                }
            }
        }

        val textViews = arrayOf(
            holder.binding.nameLineText,
            holder.binding.bodyText,
            holder.binding.memberCountLineText
        )
        // The line spacing fix and the app typeface are applied once per created holder, not on
        // every bind.
        for (textView in textViews) {
            textView.fixTextViewFallbackLineSpacingOnAndroid9OrLater()
            FontUtil.setAppTypeface(textView)
        }
        holder.binding.bodyText.apply {
            CoreRendererDelegate.setBodyTextLineSpacing(this)
        }

        // ふた
        binding.virtualRow.setBackgroundResource(holder.selectableItemBackgroundId)

        // ViewHolderを設定を設定する
        root.tag = holder
        return holder
    }
}
