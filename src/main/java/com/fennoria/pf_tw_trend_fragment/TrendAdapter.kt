/*
 * Binds a shared LinkedList of ListData to RecyclerView rows. Trend rows show the trend name and,
 * when the volume is positive, a formatted tweet count. Dummy spacer rows show blank text with
 * extra bottom padding. RendererDelegate then draws the divider and background for each row. Taps
 * and long presses on a row's virtualRow go to the AdapterView listeners, with the position read
 * at event time.
 */
package com.fennoria.pf_tw_trend_fragment

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.pf_tw_trend_fragment.databinding.ListRowTrendBinding
import com.fennoria.shared_core.BottomToolbarConfig
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.timeline_renderer_api.BackgroundHolder

import java.util.LinkedList

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import jp.quasatro.util.toCommaSeparatedString

class TrendAdapter(
    private val mActivity: Activity,
    val items: LinkedList<ListData>,
    logger: MyLogger,
    private val theme: Theme,
    private val onItemClickListener: AdapterView.OnItemClickListener,
    private val onItemLongClickListener: AdapterView.OnItemLongClickListener,
) : RecyclerView.Adapter<TrendAdapter.ViewHolder>() {

    /**
     * Resolved once from the activity and set on every virtualRow created in onCreateViewHolder.
     */
    private val mBackgroundId: Int = SharedUtil.getSelectableItemBackgroundResourceId(mActivity)

    /**
     * Lazy, so the delegate is first built on the first bind, not when the adapter is constructed.
     */
    private val mRendererDelegate: RendererDelegate by lazy {
        RendererDelegate(mActivity, logger, theme)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(binding: ListRowTrendBinding) : RecyclerView.ViewHolder(binding.root) {
        val nameText: TextView = binding.nameText
        val tweetCountText: TextView = binding.tweetCountText
        val divider: View = binding.myListDivider
        /**
         * Per-row state that RendererDelegate reads and updates for both the divider and the
         * background.
         */
        val backgroundHolder = BackgroundHolder()
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val listData = items[i]
        // Integer maths: if dipToPixel returns 18, then 18 * 2 / 3 gives 12 px of padding on each
        // side.
        val padding = TkUtil.dipToPixel(mActivity, FontSize.listTitleSize.toInt()) * 2 / 3

        if (listData.type === ListData.Type.TREND) {

            // TREND rows are expected to be TrendListData; any other class fails the cast here.
            val trend = (listData as TwTrendFragment.TrendListData).trend

            var text = holder.nameText
            text.setTextSize(FontSize.listTitleSize)
            text.setTextColor(theme.titleTextColor.value)
            text.gravity = Gravity.FILL
            text.setPadding(padding, padding, padding, padding)
            text.text = trend.name
            FontUtil.setAppTypeface(text)

            text = holder.tweetCountText
            val tweetVolume = trend.tweetVolume
            // A volume of zero or less hides the count entirely.
            if (tweetVolume >= 1) {
                // Set back to VISIBLE because a recycled holder may have been hidden by a spacer
                // or zero-volume row.
                text.visibility = View.VISIBLE
                text.setTextSize(FontSize.listDateSize)
                text.setTextColor(theme.dateTextColor.value)
                text.setLines(1)
                text.gravity = Gravity.FILL
                text.setPadding(padding, padding, padding, padding)
                val tweetVolumeStr = tweetVolume.toLong().toCommaSeparatedString
                text.text = mActivity.getString(R.string.trend_tweet_count, tweetVolumeStr)
                FontUtil.setAppTypeface(text)
            } else {
                text.visibility = View.GONE
            }
        } else if (listData.type === ListData.Type.DUMMY_SPACER) {
            val listData: DummySpacerListData = listData as DummySpacerListData
            // If the toolbar height plus 2 dp comes to 60 px and heightRatio is 1.5, the bottom
            // padding is 90 px (truncated).
            val spacerHeight = (TkUtil.dipToPixel(mActivity.resources,
                    BottomToolbarConfig.height + 2) * listData.heightRatio).toInt()
            val text = holder.nameText
            // The blank row's height comes only from this bottom padding. The trend branch later
            // restores all four paddings.
            text.setPadding(padding, padding, padding, spacerHeight)
            text.text = ""
            val tweetCountText = holder.tweetCountText
            tweetCountText.visibility = View.GONE
        }

        // デフォルトの区切り線をセットする
        mRendererDelegate.prepareDivider(holder.divider, holder.backgroundHolder, i, listData, items)

        // These are raw pixels, not dp, applied before the background is prepared.
        holder.itemView.setPadding(0, 2, 0, 2)

        // 背景を設定する
        val itemView = holder.itemView
        mRendererDelegate.prepareBackgroundForCustomBG(itemView, holder.backgroundHolder, listData, false, 256)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {

        val binding = ListRowTrendBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val convertView = binding.root

        val holder = ViewHolder(binding)

        // item click
        val virtualRow = binding.virtualRow
        // absoluteAdapterPosition is read at click time, so it can differ from the bind-time
        // index. The parent is null and the id is 0, so listeners must rely only on the position.
        virtualRow.setOnClickListener { v -> onItemClickListener.onItemClick(null, v, holder.absoluteAdapterPosition, 0) }
        virtualRow.setOnLongClickListener { v -> onItemLongClickListener.onItemLongClick(null, v, holder.absoluteAdapterPosition, 0) }

        // リストの背景リソースを設定する
        virtualRow.setBackgroundResource(mBackgroundId)

        // Lets code holding only the root view get back its holder.
        convertView.tag = holder
        return holder
    }
}
