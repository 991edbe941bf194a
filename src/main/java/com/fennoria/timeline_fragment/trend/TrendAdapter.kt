/*
 * Shows trend rows and bottom spacer rows from a LinkedList in a RecyclerView. onCreateViewHolder
 * inflates one layout for every row, caches its views in a ViewHolder and forwards clicks and long
 * clicks to AdapterView listeners with the holder's current position. onBindViewHolder styles the
 * row by item type using the global FontSize and ThemeColor values. Divider and background
 * drawables are built lazily, once per holder, and reused on every later bind. The owner mutates
 * items directly, so it must notify the adapter after each change.
 */
package com.fennoria.timeline_fragment.trend

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.core.ui.adapter.BackgroundDrawableHelper
import com.fennoria.core.ui.adapter.MyRowAdapterUtil
import com.fennoria.core.util.FontUtil
import com.fennoria.core.util.TPCoreUtil
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbar
import com.fennoria.domain.FontSize
import com.fennoria.domain.TPColor
import com.fennoria.domain.ThemeColor
import com.fennoria.timeline_fragment.R
import java.text.NumberFormat
import java.util.LinkedList
import jp.quasatro.util.TkUtil

class TrendAdapter(
    private val mActivity: Activity?,
    val items: LinkedList<ListData>,
    private val onItemClickListener: AdapterView.OnItemClickListener,
    private val onItemLongClickListener: AdapterView.OnItemLongClickListener
) : RecyclerView.Adapter<TrendAdapter.ViewHolder>() {

    /**
     * The text views are set in onCreateViewHolder before any bind; the drawables stay null until
     * the first bind that needs them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var nameText: TextView
        lateinit var tweetCountText: TextView
        var divider: View? = null

        /**
         * Built from the theme on first use, so a recycled holder keeps the colours that were
         * current when it was first bound.
         */
        var backgroundDrawableNormal: StateListDrawable? = null
        var backgroundDrawableDivider: Drawable? = null
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * A null activity makes this cast fail, so construction needs a non-null activity.
     */
    private val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Selectable background applied to every new row and restored on spacer rows.
     */
    private val mBackgroundId = TPCoreUtil.getSelectableItemBackgroundResourceId(mActivity)

    /**
     * The second argument is the view type; every type uses the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        inflater.inflate(R.layout.list_row_trend, parent, false).let { row ->
            val holder = ViewHolder(row)
            holder.nameText = row.findViewById(R.id.name_text)
            holder.tweetCountText = row.findViewById(R.id.tweet_count_text)
            holder.divider = row.findViewById(R.id.my_list_divider)

            // クリック
            row.setOnClickListener {
                // The parent is null and the id is 0, so listeners can rely only on the view and
                // the position. The position can be RecyclerView.NO_POSITION (-1) while a removal
                // is pending.
                onItemClickListener.onItemClick(
                    null,
                    it,
                    holder.adapterPosition,
                    0L
                )
            }

            // 長押し
            row.setOnLongClickListener {
                onItemLongClickListener.onItemLongClick(
                    null,
                    it,
                    holder.adapterPosition,
                    0L
                )
            }

            row.setBackgroundResource(mBackgroundId) // タッチ時の背景色を設定
            row.tag = holder // Holder保存
            return holder
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Index access on a LinkedList walks the list, costing O(position).
        val data = items[position]

        // Integer arithmetic truncates: if dipToPixel returns 31, padding is 31*2/3 = 20.
        val padding = TkUtil.dipToPixel(mActivity, FontSize.listTitleSize.toInt()) * 2 / 3
        when (data.type) {
            ListData.Type.TREND -> {
                // Assumes every TREND item is a TrendListData; any other class throws
                // ClassCastException.
                val trendListData = data as TrendListFragment.TrendListData
                val trend = trendListData.trend

                holder.nameText.let { tv ->
                    tv.textSize = FontSize.listTitleSize.toFloat()
                    tv.setTextColor(ThemeColor.titleTextColor.value)
                    tv.gravity = Gravity.FILL
                    tv.setPadding(padding, padding, padding, padding)
                    tv.text = trend.name
                    FontUtil.setAppTypeface(tv)
                }

                holder.tweetCountText.let { tv ->
                    val volume = trend.tweetVolume
                    // Visibility is set in both branches because recycled holders may still carry
                    // a state from an earlier bind; a volume of 0 hides the count.
                    if (volume >= 1) {
                        tv.visibility = View.VISIBLE

                        tv.textSize = FontSize.listDateSize.toFloat()
                        tv.setTextColor(ThemeColor.dateTextColor.value)
                        tv.setLines(1)
                        tv.gravity = Gravity.FILL
                        tv.setPadding(padding, padding, padding, padding)

                        // Uses locale grouping, so 12345 shows as "12,345" in an English locale.
                        val fmt = NumberFormat.getNumberInstance().format(volume.toLong())
                        tv.text = mActivity?.getString(R.string.trend_tweet_count, fmt)
                        FontUtil.setAppTypeface(tv)
                    } else {
                        // 1未満の場合は表示しない
                        tv.visibility = View.GONE
                    }
                }

            }
            ListData.Type.DUMMY_SPACER -> {
                val dummySpacerListData = data as DummySpacerListData

                // Spacer height is the toolbar height plus 2 dp, scaled by heightRatio: 100 px
                // with ratio 0.5 gives a 50 px bottom padding.
                val bottomBarHeightPx = TkUtil.dipToPixel(mActivity?.resources, BottomToolbar.height + 2).toDouble()
                holder.nameText.let { tv ->
                    tv.setPadding(padding, padding, padding, (bottomBarHeightPx * dummySpacerListData.heightRatio).toInt())
                    // Clears the trend name that a recycled holder may still show.
                    tv.text = ""
                }
                holder.tweetCountText.visibility = View.GONE
            }
            else -> {
                // その他の種別は何もしない
            }
        }

        // 区切り線
        if (holder.backgroundDrawableDivider == null) {
            // A custom background uses a state list drawable; otherwise the divider is a plain
            // colour.
            holder.backgroundDrawableDivider = if (ThemeColor.customBg) {
                BackgroundDrawableHelper.createStateListDrawable(
                    ThemeColor.listDividerColor, TPColor.GRAD_DIFF_NONE)
            } else {
                // カスタム背景でないときは単色
                ColorDrawable(ThemeColor.listDividerColor.value)
            }
        }
        MyRowAdapterUtil.prepareDivider(holder.divider, holder.backgroundDrawableDivider, position, data, items)

        // Padding
        holder.itemView.setPadding(0, 2, 0, 2)

        // カスタム背景色
        if (data.type != ListData.Type.DUMMY_SPACER && ThemeColor.customBg) {
            if (holder.backgroundDrawableNormal == null) {
                holder.backgroundDrawableNormal =
                    BackgroundDrawableHelper.createStateListDrawable(
                        ThemeColor.bgColor, TPColor.GRAD_DIFF_NONE)
            }
            TkUtil.setBackground(holder.itemView, holder.backgroundDrawableNormal)
        } else if (data.type == ListData.Type.DUMMY_SPACER) {
            holder.itemView.setBackgroundResource(mBackgroundId)
        }
    }

}
