/*
 * Binds a LinkedList of ListData rows into RecyclerView rows that show a trend's name and tweet
 * volume, or an empty spacer row. Trend rows take their colours from the Theme and their text
 * sizes from FontSize. Spacer rows hide the count and add bottom padding scaled by their
 * heightRatio. Click and long-click on each row's virtualRow are passed on to ListView-style
 * listeners. A lazily built RendererDelegate draws dividers and custom backgrounds after each
 * bind, keeping per-row state in the holder's BackgroundHolder.
 */
package com.fennoria.pf_tw.trend

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.pf_tw.databinding.ListRowTrendBinding
import com.fennoria.public_resource.R
import com.fennoria.shared_core.BottomToolbarConfig
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.timeline_renderer_api.BackgroundHolder
import com.fennoria.timeline_renderer_impl.RendererDelegate

import java.util.LinkedList

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import jp.quasatro.util.toCommaSeparatedString

class TwTrendAdapter(
    private val mActivity: Activity,
    val items: LinkedList<ListData>,
    logger: MyLogger,
    private val theme: Theme,
    private val onItemClickListener: AdapterView.OnItemClickListener,
    private val onItemLongClickListener: AdapterView.OnItemLongClickListener
) : RecyclerView.Adapter<TwTrendAdapter.ViewHolder>() {

    /**
     * Resolved once when the adapter is built, then set as the virtualRow background of every
     * holder created.
     */
    private val mBackgroundId = SharedResourceUtil.getSelectableItemBackgroundResourceId(mActivity)
    /**
     * Lazy, so the delegate is only built on the first bind that reaches the divider step.
     */
    private val mRendererDelegate by lazy { RendererDelegate(mActivity, logger, theme) }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Indexing a LinkedList walks the nodes, so this lookup costs time in proportion to
        // position.
        val listData = items[position]

        val fontSize = FontSize
        // Padding is two thirds of the title size in pixels, using integer division: 30 px gives
        // 20, and 31 px also gives 20.
        val textPadding = TkUtil.dipToPixel(mActivity, fontSize.listTitleSize.toInt()) * 2 / 3
        // Trend list data
        if (listData.type == ListData.Type.TREND) {

            // Trend name text view
            val tv1 = holder.nameText
            tv1.textSize = fontSize.listTitleSize
            tv1.setTextColor(theme.titleTextColor.value)
            tv1.gravity = Gravity.FILL
            tv1.setPadding(textPadding, textPadding, textPadding, textPadding)

            // A TREND row has to be a TwTrendFragment.TrendListData, or this cast throws
            // ClassCastException.
            val trend = (listData as TwTrendFragment.TrendListData).trend
            tv1.text = trend.name
            FontUtil.setAppTypeface(tv1)

            // Tweet Volume text view
            val tv2 = holder.tweetCountText
            val tweetVolume = trend.tweetVolume
            // A volume below 1 hides the count with GONE, so the view takes no space in the
            // layout.
            if (tweetVolume >= 1) {
                tv2.visibility = View.VISIBLE
                tv2.textSize = fontSize.listDateSize
                tv2.setTextColor(theme.dateTextColor.value)
                tv2.setLines(1)
                tv2.gravity = Gravity.FILL
                tv2.setPadding(textPadding, textPadding, textPadding, textPadding)
                // The volume is formatted with separators before going into the string resource,
                // for example 12345 becomes "12,345".
                tv2.text = mActivity.getString(R.string.trend_tweet_count, tweetVolume.toLong().toCommaSeparatedString)
                FontUtil.setAppTypeface(tv2)
            } else {
                tv2.visibility = View.GONE
            }
        } else if (listData.type == ListData.Type.DUMMY_SPACER) {
            // ダミー空白
            listData as DummySpacerListData
            // The toolbar height plus 2 is converted to pixels, then scaled by heightRatio: 50 px
            // with a ratio of 0.5 gives 25 px.
            val heightPx = (TkUtil.dipToPixel(
                    mActivity.resources,
                    BottomToolbarConfig.height.toFloat() + 2
            ) * listData.heightRatio).toInt()

            // Trend name text view
            val tv1 = holder.nameText
            // Holders are recycled, so text and padding left over from an earlier trend row are
            // overwritten here.
            tv1.setPadding(textPadding, textPadding, textPadding, heightPx)
            tv1.text = ""

            // Tweet Volume text view
            val tv2 = holder.tweetCountText
            tv2.visibility = View.GONE
        }

        // The delegate gets the row's position and the whole list, along with the holder's divider
        // and BackgroundHolder.
        mRendererDelegate.prepareDivider(holder.divider, holder.backgroundHolder, position, listData, items)

        holder.itemView.setPadding(0, 2, 0, 2)

        mRendererDelegate.prepareBackgroundForCustomBG(holder.itemView, holder.backgroundHolder, listData, false, 256)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ListRowTrendBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val view = binding.root
        val holder = ViewHolder(binding)
        // ListView のリスナー呼び出し方法に合わせる
        binding.virtualRow.setOnClickListener { view1 -> onItemClickListener.onItemClick(null, view1, holder.absoluteAdapterPosition, 0) }
        binding.virtualRow.setOnLongClickListener { view12 -> onItemLongClickListener.onItemLongClick(null, view12, holder.absoluteAdapterPosition, 0) }
        binding.virtualRow.setBackgroundResource(mBackgroundId)
        // Tagging the root lets code that only holds the View get back to its holder.
        view.tag = holder
        return holder
    }

    /**
     * Caches the bound views once per inflation, so binding does not look them up again.
     */
    class ViewHolder(binding: ListRowTrendBinding) : RecyclerView.ViewHolder(binding.root) {
        val nameText: TextView = binding.nameText
        val tweetCountText: TextView = binding.tweetCountText

        val divider: View = binding.myListDivider
        val backgroundHolder = BackgroundHolder()
    }
}
