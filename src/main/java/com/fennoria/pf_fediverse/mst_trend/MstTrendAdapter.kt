/*
 * A RecyclerView adapter that turns a shared list of items into rows, showing a tag item as
 * "#name" in a title-sized text row and a spacer item as an empty row with a tall bottom padding.
 * Row views are inflated once per holder, and taps and long taps are sent on to AdapterView-style
 * listeners with the row's position at the moment of the tap. On each bind, the divider and custom
 * background are handed to a RendererDelegate, which is created on first bind and gets the same
 * items list so it can look at neighbouring rows.
 */
package com.fennoria.pf_fediverse.mst_trend

import android.annotation.SuppressLint
import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fennoria.core_fediverse.listdata.MstTagListData
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.pf_fediverse.databinding.ListRowMstTrendBinding
import com.fennoria.shared_core.BottomToolbarConfig
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.timeline_renderer_api.BackgroundHolder
import com.fennoria.timeline_renderer_impl.RendererDelegate

import java.util.LinkedList

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

internal class MstTrendAdapter(
    private val mActivity: Activity,
    val items: LinkedList<ListData>,
    logger: MyLogger,
    private val theme: Theme,
    private val onItemClickListener: AdapterView.OnItemClickListener,
    private val onItemLongClickListener: AdapterView.OnItemLongClickListener
) : RecyclerView.Adapter<MstTrendAdapter.ViewHolder>() {

    /**
     * Looked up once per adapter and reused as the background of every row's click target.
     */
    private val mBackgroundId = SharedResourceUtil.getSelectableItemBackgroundResourceId(mActivity)

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Binding only overwrites the views each type uses, so both branches hide the count text that
     * a recycled holder may still show.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val data = items[i]

        val listTitleSize = FontSize.listTitleSize
        // Padding is two thirds of the title size in pixels, with integer division: if the size
        // gives 31 px, then 31 * 2 / 3 = 20 px on every side.
        val padding = TkUtil.dipToPixel(mActivity, listTitleSize.toInt()) * 2 / 3
        when (data.type) {
            ListData.Type.MST_TAG -> {
                holder.nameText.apply {
                    textSize = listTitleSize
                    setTextColor(theme.titleTextColor.value)
                    gravity = Gravity.FILL
                    setPadding(padding, padding, padding, padding)
                    text = "#" + (data as MstTagListData).tag.name
                }
                FontUtil.setAppTypeface(holder.nameText)
                holder.tweetCountText.visibility = View.GONE
            }
            ListData.Type.DUMMY_SPACER -> {
                // The cast also smart-casts data, so heightRatio can be read below.
                data as DummySpacerListData
                // Spacer height is the bottom toolbar height plus 2 dp, scaled by the item's
                // ratio: with a 48 dp toolbar at density 2.0 and ratio 0.5, that is 50 dp, then
                // 100 px, then 50 px of bottom padding.
                val spacerHeight = (TkUtil.dipToPixel(
                    mActivity.resources,
                    (BottomToolbarConfig.getHeight() + 2).toFloat()
                ) * data.heightRatio).toInt()
                holder.nameText.apply {
                    setPadding(padding, padding, padding, spacerHeight)
                    text = ""
                }
                holder.tweetCountText.visibility = View.GONE
            }
        }

        // The full items list and index are passed so the delegate can decide the divider from the
        // rows around this one.
        mRendererDelegate.prepareDivider(holder.divider, holder.backgroundHolder, i, data, items)

        holder.itemView.setPadding(0, 2, 0, 2)

        mRendererDelegate.prepareBackgroundForCustomBG(
            holder.itemView,
            holder.backgroundHolder,
            data,
            false,
            256
        )
    }

    /**
     * Lazy creation runs on first bind, after the constructor's logger and theme are available.
     */
    private val mRendererDelegate by lazy {
        RendererDelegate(mActivity, logger, theme)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {
        val cellBinding = ListRowMstTrendBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        val v = cellBinding.root
        val rowHolder = ViewHolder(cellBinding)
        cellBinding.virtualRow.apply {
            // The position is read when the tap happens rather than captured at creation, so it
            // stays right after items are inserted or removed. The parent is null and the id is 0.
            setOnClickListener { view -> onItemClickListener.onItemClick(null, view, rowHolder.absoluteAdapterPosition, 0) }
            setOnLongClickListener { view -> onItemLongClickListener.onItemLongClick(null, view, rowHolder.absoluteAdapterPosition, 0) }
            setBackgroundResource(mBackgroundId)
        }
        v.tag = rowHolder
        return rowHolder
    }

    /**
     * Caches the row's views. Each holder owns its own BackgroundHolder, which the delegate fills
     * on every bind.
     */
    internal class ViewHolder(binding: ListRowMstTrendBinding) : RecyclerView.ViewHolder(binding.root) {
        val nameText: TextView = binding.nameText
        val tweetCountText: TextView = binding.tweetCountText
        val divider: View = binding.myListDivider
        val backgroundHolder = BackgroundHolder()
    }
}
