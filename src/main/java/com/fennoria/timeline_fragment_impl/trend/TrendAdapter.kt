/*
 * A RecyclerView adapter that draws trend rows and blank spacer rows from the shared ListData list
 * it is given. onCreateViewHolder inflates each row once, caches its child views in a ViewHolder
 * and sends clicks and long clicks to the AdapterView listeners. onBindViewHolder then sets text,
 * padding, dividers and background by the item's type. Divider and background drawables are built
 * on a holder's first bind and kept on that holder for its later binds.
 */
package com.fennoria.timeline_fragment_impl.trend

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
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbar
import com.fennoria.domain.FontSize
import com.fennoria.domain.TPColor
import com.fennoria.domain.ThemeColor
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.timeline_fragment_impl.R

import java.text.NumberFormat
import java.util.LinkedList

import jp.quasatro.util.TkUtil

import twitter4j.Trend

class TrendAdapter(
    private val mActivity: Activity?,
    val items: LinkedList<ListData>,
    private val onItemClickListener: AdapterView.OnItemClickListener,
    private val onItemLongClickListener: AdapterView.OnItemLongClickListener
) : RecyclerView.Adapter<TrendAdapter.ViewHolder>() {

    /**
     * Keeps the row's child views, found once in onCreateViewHolder, so binding skips
     * findViewById; the two drawables start null and are filled lazily during binding.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var backgroundDrawableNormal: StateListDrawable? = null
        var backgroundDrawableDivider: Drawable? = null

        lateinit var nameText: TextView
        lateinit var tweetCountText: TextView
        var divider: View? = null
    }

    private val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val mBackgroundId = SharedUtil.getSelectableItemBackgroundResourceId(mActivity)

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // Integer math: the title size in pixels is doubled, then divided by 3, truncating, so 31
        // px gives 62 / 3 = 20 px of padding on each side.
        val margin = TkUtil.dipToPixel(mActivity, FontSize.listTitleSize.toInt()) * 2/3

        // Only TREND and DUMMY_SPACER items set the texts, so a row of any other type keeps what
        // an earlier bind left in the recycled views.
        if (item.type == ListData.Type.TREND) {
            val nameText = holder.nameText

            // 名前
            nameText.textSize = FontSize.listTitleSize.toFloat()
            nameText.setTextColor(ThemeColor.titleTextColor.value)
            nameText.gravity = Gravity.FILL
            nameText.setPadding(margin, margin, margin, margin)
            // A TREND item must be a TrendListFragment.TrendListData, or this cast throws
            // ClassCastException.
            val listData = item as TrendListFragment.TrendListData
            val trend = listData.trend
            nameText.text = trend.name
            FontUtil.setAppTypeface(nameText)

            // ツイート件数
            val tweetCountText = holder.tweetCountText
            val tweetCount = trend.tweetVolume
            // A volume of zero or less hides the count line, so the name row shrinks to the title
            // alone.
            if (tweetCount >= 1) {
                tweetCountText.visibility = View.VISIBLE
                tweetCountText.textSize = FontSize.listDateSize.toFloat()
                tweetCountText.setTextColor(ThemeColor.dateTextColor.value)
                tweetCountText.setLines(1)
                tweetCountText.gravity = Gravity.FILL
                tweetCountText.setPadding(margin, margin, margin, margin)
                val formattedTweetCount = NumberFormat.getNumberInstance().format(tweetCount)
                tweetCountText.text = mActivity?.getString(R.string.trend_tweet_count, formattedTweetCount)
                FontUtil.setAppTypeface(tweetCountText)
            } else {
                tweetCountText.visibility = View.GONE
            }
        } else if (item.type == ListData.Type.DUMMY_SPACER) {
            val dummySpacerListData = item as DummySpacerListData
            // A spacer's height is the bottom toolbar height plus 2 dp, in pixels, scaled by the
            // item's heightRatio; for example, 100 px with a ratio of 0.5 gives 50 px. It is
            // applied as bottom padding on the empty name text.
            val espHeight = TkUtil.dipToPixel(mActivity?.resources, BottomToolbar.height + 2).toDouble() * dummySpacerListData.heightRatio

            val nameText = holder.nameText
            nameText.setPadding(margin, margin, margin, espHeight.toInt())
            // 名前なし
            nameText.text = ""

            holder.tweetCountText.visibility = View.GONE
        }

        // The divider drawable is built once per holder, so it keeps the theme colours in force at
        // that holder's first bind.
        if (holder.backgroundDrawableDivider == null) {
            holder.backgroundDrawableDivider =
                if (ThemeColor.customBg) {
                    BackgroundDrawableHelper.createStateListDrawable(ThemeColor.listDividerColor, TPColor.GRAD_DIFF_NONE)
                } else {
                    ColorDrawable(ThemeColor.listDividerColor.value)
                }
        }
        MyRowAdapterUtil.prepareDivider(holder.divider, holder.backgroundDrawableDivider, position, item, items)

        holder.itemView.setPadding(0, 2, 0, 2)

        // 背景
        if (item.type != ListData.Type.DUMMY_SPACER) {
            if (ThemeColor.customBg) {
                if (holder.backgroundDrawableNormal == null) {
                    holder.backgroundDrawableNormal = BackgroundDrawableHelper.createStateListDrawable(ThemeColor.bgColor, TPColor.GRAD_DIFF_NONE)
                }
                TkUtil.setBackground(holder.itemView, holder.backgroundDrawableNormal)
            }
        } else {
            holder.itemView.setBackgroundResource(mBackgroundId)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.list_row_trend, parent, false)
        val holder = ViewHolder(view)

        holder.nameText = view.findViewById(R.id.name_text)
        holder.tweetCountText = view.findViewById(R.id.tweet_count_text)
        holder.divider = view.findViewById(R.id.my_list_divider)

        // The position is read at click time rather than at creation, so it follows later moves of
        // the row; the AdapterView argument is null and the id is 0.
        view.setOnClickListener { v -> onItemClickListener.onItemClick(null, v, holder.adapterPosition, 0) }
        view.setOnLongClickListener { v -> onItemLongClickListener.onItemLongClick(null, v, holder.adapterPosition, 0) }

        view.setBackgroundResource(mBackgroundId)
        // Storing the holder as the tag lets code that holds only the row view get back to its
        // holder.
        view.tag = holder

        return holder
    }
}
