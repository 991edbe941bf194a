/*
 * Shows trend rows and bottom spacer rows in a RecyclerView, taking a LinkedList of ListData whose
 * type chooses how each row is bound. onCreateViewHolder inflates a row once and hooks clicks and
 * long clicks to the AdapterView-style listeners it was given. onBindViewHolder fills the texts, a
 * divider and a background each time a row is shown. Divider and background drawables are made
 * lazily per ViewHolder and then reused for every later item bound to that holder.
 */
package com.fennoria.ui.adapter

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView

import com.fennoria.R
import com.fennoria.core.data.DummySpacerListData
import com.fennoria.core.data.ListData
import com.fennoria.core.ui.adapter.BackgroundDrawableHelper
import com.fennoria.core.ui.adapter.MyRowAdapterUtil
import com.fennoria.core.util.FontUtil
import com.fennoria.core.util.TPCoreUtil
import com.fennoria.domain.BottomToolbar
import com.fennoria.domain.FontSize
import com.fennoria.domain.ThemeColor
import com.fennoria.ui.fragments.TrendListFragment

import java.text.NumberFormat
import java.util.LinkedList

import jp.quasatro.util.TkUtil

class MyRowAdapterForTrend(
        private val mActivity: Activity?,
        // items
        val items: LinkedList<ListData>,
        // click listener
        private val onItemClickListener: AdapterView.OnItemClickListener,
        // long click listener
        private val onItemLongClickListener: AdapterView.OnItemLongClickListener
) : RecyclerView.Adapter<MyRowAdapterForTrend.ViewHolder>() {

    /**
     * mActivity must be non-null here, even though the parameter allows null.
     */
    private val inflater: LayoutInflater =
            mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    // リソースID: selectableItemBackground
    private val mBackgroundId = TPCoreUtil.getSelectableItemBackgroundResourceId(mActivity)

    /**
     * The drawable fields start null and are filled on the first bind, so each recycled holder
     * builds its drawables only once.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var nameText: TextView
        lateinit var tweetCountText: TextView
        var divider: View? = null
        var backgroundDrawableNormal: StateListDrawable? = null
        var backgroundDrawableDivider: Drawable? = null
    }

    // ListData の個数を返す
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.list_row_trend, parent, false)
        val holder = ViewHolder(view)

        holder.nameText = view.findViewById<View>(R.id.name_text) as TextView
        holder.tweetCountText = view.findViewById<View>(R.id.tweet_count_text) as TextView
        holder.divider = view.findViewById(R.id.my_list_divider)

        // adapterPosition is read when the click happens, so it reflects the item's current
        // position. The listener receives a null parent and an id of 0.
        view.setOnClickListener { onItemClickListener.onItemClick(null, it, holder.adapterPosition, 0) }
        view.setOnLongClickListener {
            onItemLongClickListener.onItemLongClick(null, it, holder.adapterPosition, 0)
        }
        view.setBackgroundResource(mBackgroundId)

        view.tag = holder

        return holder
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = items[position]

        // padding
        val paddingPx = TkUtil.dipToPx(mActivity, FontSize.listTitleSize.toInt()) * 2 / 3

        if (data.type == ListData.Type.TREND) {
            run {
                // 名前行
                holder.nameText.textSize = FontSize.listTitleSize
                holder.nameText.setTextColor(ThemeColor.titleTextColor)
                holder.nameText.setLines(1)
                holder.nameText.gravity = Gravity.FILL
                holder.nameText.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)

                // The cast relies on every TREND item being a TrendListFragment.TrendListData.
                val trend = (data as TrendListFragment.TrendListData).trend

                holder.nameText.text = trend.name
                FontUtil.setAppTypeface(holder.nameText)


                // ツイート数は正の値のときだけ表示する
                if (trend.tweetVolume > 0) {
                    holder.tweetCountText.visibility = View.VISIBLE
                    holder.tweetCountText.textSize = FontSize.listDateSize
                    holder.tweetCountText.setTextColor(ThemeColor.dateTextColor)
                    holder.tweetCountText.setLines(1)
                    holder.tweetCountText.gravity = Gravity.FILL
                    holder.tweetCountText.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
                    // NumberFormat uses the default locale for grouping, so 12345 shows as
                    // "12,345" in an English locale.
                    val tweetCountStr = NumberFormat.getNumberInstance().format(trend.tweetVolume.toLong())
                    holder.tweetCountText.text = mActivity!!.getString(R.string.trend_tweet_count, tweetCountStr)
                    FontUtil.setAppTypeface(holder.tweetCountText)
                } else {
                    holder.tweetCountText.visibility = View.GONE
                }

            }
        } else if (data.type == ListData.Type.DUMMY_SPACER) {
            val dummyData = data as DummySpacerListData
            // The spacer height is BottomToolbar.height plus 2 dip, scaled by heightRatio. For
            // example, 50 dip converted to 100 px with a ratio of 0.5 gives a 50 px bottom
            // padding.
            val bottomMarginPx = (TkUtil.dipToPxByResources(mActivity!!.resources, BottomToolbar.height + 2) * dummyData.heightRatio).toInt()
            holder.nameText.setPadding(paddingPx, paddingPx, paddingPx, bottomMarginPx) // bottomToolbarの高さ
            holder.nameText.text = ""
            holder.tweetCountText.visibility = View.GONE
        }

        // 区切り線
        if (holder.backgroundDrawableDivider == null) {
            if (ThemeColor.customBg) {
                holder.backgroundDrawableDivider = BackgroundDrawableHelper.createStateListDrawable(ThemeColor.listDividerColor, 256)
            } else {
                holder.backgroundDrawableDivider = ColorDrawable(ThemeColor.listDividerColor)
            }
        }
        // Position, data and the whole item list are passed so the helper can decide the divider
        // for this row relative to its neighbours.
        MyRowAdapterUtil.prepareDivider(
                holder.divider, holder.backgroundDrawableDivider, position, data, items
        )

        holder.itemView.setPadding(0, 2, 0, 2)

        // 背景色をセット
        if (data.type != ListData.Type.DUMMY_SPACER && ThemeColor.customBg) {
            // normal
            if (holder.backgroundDrawableNormal == null) {
                holder.backgroundDrawableNormal = BackgroundDrawableHelper.createStateListDrawable(ThemeColor.bgColor, 256)
            }
            TkUtil.setBackground(holder.itemView, holder.backgroundDrawableNormal)
        } else if (data.type == ListData.Type.DUMMY_SPACER) {
            holder.itemView.setBackgroundResource(mBackgroundId)
        }
    }
}
