/*
 * Binds a LinkedList of list rows into a RecyclerView, drawing Mastodon tag rows as "#name" titles
 * and dummy spacer rows as empty padding so the last real row can scroll clear of the bottom
 * toolbar. onCreateViewHolder wires each row's click and long-click to AdapterView listeners using
 * the holder's live adapter position. onBindViewHolder styles the row by its ListData type, then
 * hands divider and background setup to a lazily built RendererDelegate. The items list is the
 * caller's own instance, read directly on every bind and count.
 */
package com.fennoria.pf_mst_trend_fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_fediverse.listdata.MstTagListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.pf_mst_trend_fragment.databinding.ListRowMstTrendBinding
import com.fennoria.shared_core.BottomToolbarConfig
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.timeline_renderer_api.BackgroundHolder

import java.util.LinkedList

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

class MstTrendAdapter(
    private val mActivity: Activity,
    val items: LinkedList<ListData>,
    logger: MyLogger,
    private val theme: Theme,
    private val onItemClickListener: AdapterView.OnItemClickListener,
    private val onItemLongClickListener: AdapterView.OnItemLongClickListener
) : RecyclerView.Adapter<MstTrendAdapter.ViewHolder>() {

    /**
     * Resolved once per adapter and applied to each row's virtualRow so taps show the
     * selectable-item feedback.
     */
    private val mBackgroundId = SharedUtil.getSelectableItemBackgroundResourceId(mActivity)

    class ViewHolder constructor(binding: ListRowMstTrendBinding) : RecyclerView.ViewHolder(binding.root) {
        val nameText: TextView = binding.nameText
        val tweetCountText: TextView = binding.tweetCountText
        val divider: View = binding.myListDivider
        val backgroundHolder = BackgroundHolder()
    }

    /**
     * Built on first bind, so an adapter that never binds a row never creates the delegate.
     */
    private val mRendererDelegate: RendererDelegate by lazy {
        RendererDelegate(mActivity, logger, theme)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = items.get(position)

        // Two thirds of the list title size in pixels, with integer division; if that size
        // converts to 18px, the padding is 18 * 2 / 3 = 12px.
        val dividerPadding = TkUtil.dipToPixel(mActivity, FontSize.listTitleSize.toInt()) * 2 / 3
        // Rows of any other type skip both branches and reach only the divider and background
        // steps below.
        if (data.type == ListData.Type.MST_TAG) {
            holder.nameText.setTextSize(FontSize.listTitleSize)
            holder.nameText.setTextColor(theme.titleTextColor.value)
            holder.nameText.gravity = Gravity.FILL
            holder.nameText.setPadding(dividerPadding, dividerPadding, dividerPadding, dividerPadding)

            // #TAG
            holder.nameText.text = "#" + (data as MstTagListData).tag.name
            FontUtil.setAppTypeface(holder.nameText)
            // Tag rows show no count, so the count view is hidden.
            holder.tweetCountText.visibility = View.GONE
        } else if (data.type == ListData.Type.DUMMY_SPACER) {
            val dummyData = data as DummySpacerListData
            // With a toolbar height of 48 and a heightRatio of 0.5, 50dp is converted to pixels
            // and then halved, with toInt truncating the fraction.
            val heightDp = BottomToolbarConfig.height + 2 // ページャ部（indicator）の高さ+2dpを下パディングとして追加
            val bottomPadding = (TkUtil.dipToPixel(mActivity.resources, heightDp) * dummyData.heightRatio).toInt()
            holder.nameText.setPadding(dividerPadding, dividerPadding, dividerPadding, bottomPadding)

            // Add dummy space to scroll bottom-most list items
            holder.nameText.text = ""
            holder.tweetCountText.visibility = View.GONE
        }
        // 区切り線の設定
        mRendererDelegate.prepareDivider(holder.divider, holder.backgroundHolder, position, data, items)
        // 上下余白の調整
        holder.itemView.setPadding(0, 2, 0, 2)

        // 背景レイアウト構成
        mRendererDelegate.prepareBackgroundForCustomBG(holder.itemView, holder.backgroundHolder, data, false, 256)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ListRowMstTrendBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val view = binding.root

        val viewHolder = ViewHolder(binding)

        // The position is read when the click happens rather than captured here, so clicks follow
        // rows that have moved; there is no AdapterView to pass, so the view argument is null and
        // the id is 0.
        binding.virtualRow.setOnClickListener {
            onItemClickListener.onItemClick(null, it, viewHolder.absoluteAdapterPosition, 0)
        }
        binding.virtualRow.setOnLongClickListener {
            onItemLongClickListener.onItemLongClick(null, it, viewHolder.absoluteAdapterPosition, 0)
        }
        binding.virtualRow.setBackgroundResource(mBackgroundId)

        // Lets code that only holds the row's root view get back to its holder.
        view.tag = viewHolder
        return viewHolder
    }

    /**
     * Uses the shared list's current size, so it stays in step with what onBindViewHolder reads by
     * position.
     */
    override fun getItemCount(): Int {
        return items.size
    }
}
