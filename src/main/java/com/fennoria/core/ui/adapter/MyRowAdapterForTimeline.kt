/*
 * Binds the rows of a timeline list to a RecyclerView and routes taps on them to one click
 * listener. The adapter keeps no item list of its own: the count, each item and the per-row
 * drawing all go through `renderer`, and `renderer.config` holds the options and the
 * `OnRowClickListener`. Each row's `ViewHolder` caches its child views and offers mode methods
 * that switch groups of them between VISIBLE and GONE. The adapter itself is the click and
 * long-click listener for every row and image. It maps a tapped view back to an item index only
 * while it is attached to a RecyclerView, since that index comes from the view's place in the
 * list.
 */
package com.fennoria.core.ui.adapter

import android.app.Activity
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.AsyncTask
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.fennoria.core.AppCache
import com.fennoria.core.R
import com.fennoria.core.data.ListData
import com.fennoria.core.ui.fragments.MyFragment
import com.fennoria.core.util.TPCoreUtil

import java.util.ArrayList

import jp.quasatro.a.h

// Twitterのタイムラインリスト用
class MyRowAdapterForTimeline(activity: Activity,
                              @JvmField val renderer: TimelineRenderer
) : RecyclerView.Adapter<MyRowAdapterForTimeline.ViewHolder>(), View.OnClickListener, View.OnLongClickListener {

    /**
     * Built once in init from the activity and reused for every row in onCreateViewHolder.
     */
    private val inflater: LayoutInflater

    /**
     * Read from the renderer on each call, so the count follows whatever list the renderer holds
     * now; binding and click handling index into that same list.
     */
    override fun getItemCount(): Int {
        return renderer.getItems().size
    }

    /**
     * Row tap callbacks, chosen in onClick/onLongClick by the id of the tapped view. pictureIndex
     * runs 0 to 4 for the five photo slots, and the Boolean of the long-click variants is handed
     * back to Android as "consumed".
     */
    interface OnRowClickListener {
        fun onClickThumbnail(data: ListData, position: Int)
        fun onLongClickThumbnail(data: ListData, position: Int): Boolean
        fun onClick(data: ListData, position: Int, view: View)
        fun onLongClick(data: ListData, position: Int, view: View): Boolean
        fun onClickQuoteArea(data: ListData, position: Int)
        fun onClickPicture(view: View, data: ListData, position: Int, pictureIndex: Int)
        fun onLongClickPicture(view: View, data: ListData, position: Int, pictureIndex: Int): Boolean
        fun onClickReplyThumbnail(data: ListData, position: Int)
    }

    /**
     * Options reached through `renderer.config`; when onRowClickListener is null, every click and
     * long click on a row is ignored, and disableMute makes getFirstNonMuteItemPosition return 0
     * without scanning.
     */
    class Config {
        @JvmField var myUserId: Long = 0   // 選択状態解除用データ
        @JvmField var imageOnlyMode: Boolean = false    // 画像のみ表示モード
        @JvmField var showMutualFollowMark = false  // 相互フォロー
        @JvmField var showFollowCount = false       // フォロー数・フォロワー数表示
        @JvmField var onRowClickListener: OnRowClickListener? = null
        @JvmField var mImageGetter: Html.ImageGetter? = null
        @JvmField var disableMute: Boolean = false
        var showSelection = false
    }

    /**
     * Returns the index of the first item that is not hidden by muting. Any non-STATUS item counts
     * at once; a STATUS item counts only when its id is absent from the mute cache. Example:
     * [muted STATUS, muted STATUS, non-STATUS] gives 2, and [muted STATUS, unmuted STATUS] gives
     * 1.
     */
    fun getFirstNonMuteItemPosition(): Int {
        if (renderer.config.disableMute) return 0

        // Stays -1 when the list is empty or every item is a muted STATUS; with disableMute the
        // early return gives 0 even for an empty list.
        var position = -1
        for (i in renderer.getItems().indices) {
            val data = renderer.getItems()[i]
            if (data.type != ListData.Type.STATUS) {
                // ミュート対象ではないので有効となる different type

                // 最初のミュート対象外を返す
                position = i
                break

            } else {
                // A null cache lookup is taken as "not muted".
                if (AppCache.sMuteStatusIdCache.get(data.id) == null) {
                    // 有効なステータスある

                    // 最初のミュート対象外を返す
                    position = i
                    break
                }
            }
        }
        return position
    }

    /**
     * Compares by identity, not equals, so only the very same Activity instance matches.
     */
    fun isSameActivity(activity: Activity): Boolean {
        return renderer.activity === activity
    }

    fun isSameFragment(fragment: MyFragment): Boolean {
        return renderer.fragment === fragment
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        /**
         * Image tasks for the current binding; onBindViewHolder cancels and clears them before the
         * holder is reused for another item.
         */
        val tasks = ArrayList<AsyncTask<*, *, *>>()

        var backgroundDrawableNormal: StateListDrawable? = null
        var backgroundDrawableRT: StateListDrawable? = null
        var backgroundDrawableMention: StateListDrawable? = null
        var backgroundDrawableDivider: Drawable? = null
        /**
         * Resolved once per holder from the theme and applied as the row background in
         * onCreateViewHolder.
         */
        var selectableItemBackgroundId: Int = TPCoreUtil.getSelectableItemBackgroundResourceId(v.context)

        /**
         * Position this holder was last bound to, set in onBindViewHolder before rendering.
         */
        var currentPosition = 0

        /**
         * Each id looked up here must exist in list_row_timeline; a missing one makes holder
         * construction throw.
         */
        val pagerRefreshProgress: View = v.findViewById(R.id.pagerRefreshProgress)
        val pagerMoreIcon: ImageView = v.findViewById(R.id.pagerMoreIcon) as ImageView
        val tweetSelectedMark: ImageView = v.findViewById(R.id.tweet_select_mark) as ImageView  // アクション対象にしているツイートにつけるマーク
        val leftLabelColorIndicator: View = v.findViewById(R.id.left_label_color_indicator)
        val thumbImage: ImageView = v.findViewById(R.id.thumb_image) as ImageView
        val replyUserIcon: ImageView = v.findViewById(R.id.reply_user_thumb_icon) as ImageView
        val nameLineText: TextView = v.findViewById(R.id.name_line_text) as TextView
        val dateText: TextView = v.findViewById(R.id.date_text) as TextView
        val bodyText: TextView = v.findViewById(R.id.body_text) as TextView
        val favoriteSourceLineText: TextView = v.findViewById(R.id.favorite_source_line_text) as TextView
        val photoImage1: ImageView = v.findViewById(R.id.photo_image1) as ImageView
        val photoImage2: ImageView = v.findViewById(R.id.photo_image2) as ImageView
        val photoImage3: ImageView = v.findViewById(R.id.photo_image3) as ImageView
        val photoImage4: ImageView = v.findViewById(R.id.photo_image4) as ImageView
        val photoImage5: ImageView = v.findViewById(R.id.photo_image5) as ImageView
        val photoImage1VideoMark: ImageView = v.findViewById(R.id.photo_image1_video_mark) as ImageView
        val photoImage2VideoMark: ImageView = v.findViewById(R.id.photo_image2_video_mark) as ImageView
        val photoImage3VideoMark: ImageView = v.findViewById(R.id.photo_image3_video_mark) as ImageView
        val photoImage4VideoMark: ImageView = v.findViewById(R.id.photo_image4_video_mark) as ImageView
        val photoImage5VideoMark: ImageView = v.findViewById(R.id.photo_image5_video_mark) as ImageView
        val retweetIcon: ImageView = v.findViewById(R.id.retweet_icon) as ImageView
        val retweetUserIcon: ImageView = v.findViewById(R.id.retweet_user_icon) as ImageView
        val retweetFollowCountLineText: TextView = v.findViewById(R.id.retweet_follow_count_line_text) as TextView
        val divider: View = v.findViewById(R.id.my_list_divider)

        /**
         * Private and toggled only through _showStatusArea, together with the rest of the status
         * area.
         */
        private val linearlayoutForRTLine: View = v.findViewById(R.id.linearlayoutForRTLine)   // [RT by name] 行
        private val statusAreaLeftTopSpace: View = v.findViewById(R.id.status_area_left_top_space)
        private val statusAreaLeftBottomSpace: View = v.findViewById(R.id.status_area_left_bottom_space)
        // 引用RTエリア
        val quoteAreaBorder: View = v.findViewById(R.id.quote_area_border)
        val quoteNameLineText: TextView = v.findViewById(R.id.quote_name_line_text) as TextView
        val quoteBodyText: TextView = v.findViewById(R.id.quote_body_text) as TextView
        val quotePhotoImage1: ImageView = v.findViewById(R.id.quote_photo_image1) as ImageView
        val quotePhotoImage1VideoMark: ImageView = v.findViewById(R.id.quote_photo_image1_video_mark) as ImageView

        // 最終行など [dummySpacer] 行
        val dummySpacer: View = v.findViewById(R.id.dummy_spacer)

        /**
         * Overwrites every photo and video-mark tag on each bind, so no tag from the item shown
         * before survives into the next binding.
         */
        fun setDummyUrlToPhotoImages() {
            photoImage1.tag = "dummy image url1"
            photoImage2.tag = "dummy image url2"
            photoImage3.tag = "dummy image url3"
            photoImage4.tag = "dummy image url4"
            photoImage5.tag = "dummy image url5"

            photoImage1VideoMark.tag = "dummy image url1"
            photoImage2VideoMark.tag = "dummy image url2"
            photoImage3VideoMark.tag = "dummy image url3"
            photoImage4VideoMark.tag = "dummy image url4"
            photoImage5VideoMark.tag = "dummy image url5"
        }

        /**
         * replyUserIcon gets a click listener here but not a long-click one, and quoteAreaBorder
         * is wired separately in onCreateViewHolder.
         */
        fun setImageClickListener(imageClickListener: View.OnClickListener) {
            thumbImage.setOnClickListener(imageClickListener)
            replyUserIcon.setOnClickListener(imageClickListener)
            photoImage1.setOnClickListener(imageClickListener)
            photoImage2.setOnClickListener(imageClickListener)
            photoImage3.setOnClickListener(imageClickListener)
            photoImage4.setOnClickListener(imageClickListener)
            photoImage5.setOnClickListener(imageClickListener)

            photoImage1VideoMark.setOnClickListener(imageClickListener)
            photoImage2VideoMark.setOnClickListener(imageClickListener)
            photoImage3VideoMark.setOnClickListener(imageClickListener)
            photoImage4VideoMark.setOnClickListener(imageClickListener)
            photoImage5VideoMark.setOnClickListener(imageClickListener)
        }

        /**
         * Same views as setImageClickListener minus replyUserIcon, so a long press on the reply
         * icon never reaches onLongClick.
         */
        fun setImageLongClickListener(longClickListener: View.OnLongClickListener) {
            thumbImage.setOnLongClickListener(longClickListener)
            photoImage1.setOnLongClickListener(longClickListener)
            photoImage2.setOnLongClickListener(longClickListener)
            photoImage3.setOnLongClickListener(longClickListener)
            photoImage4.setOnLongClickListener(longClickListener)
            photoImage5.setOnLongClickListener(longClickListener)

            photoImage1VideoMark.setOnLongClickListener(longClickListener)
            photoImage2VideoMark.setOnLongClickListener(longClickListener)
            photoImage3VideoMark.setOnLongClickListener(longClickListener)
            photoImage4VideoMark.setOnLongClickListener(longClickListener)
            photoImage5VideoMark.setOnLongClickListener(longClickListener)
        }

        /**
         * Only hides; showAsStatusMode sets these views VISIBLE again through _showStatusArea, so
         * this must run after the mode is chosen to take effect.
         */
        fun hidePhotoArea() {
            // 表示領域を切り替え(GONE)
            photoImage1.visibility = View.GONE
            photoImage2.visibility = View.GONE
            photoImage3.visibility = View.GONE
            photoImage4.visibility = View.GONE
            photoImage5.visibility = View.GONE

            photoImage1VideoMark.visibility = View.GONE
            photoImage2VideoMark.visibility = View.GONE
            photoImage3VideoMark.visibility = View.GONE
            photoImage4VideoMark.visibility = View.GONE
            photoImage5VideoMark.visibility = View.GONE
        }

        // ミュート時
        fun mute() {
            pagerMoreIcon.visibility = View.GONE
            pagerRefreshProgress.visibility = View.GONE
            tweetSelectedMark.visibility = View.GONE
            _showStatusArea(false)
            leftLabelColorIndicator.visibility = View.GONE
            dummySpacer.visibility = View.GONE

            divider.visibility = View.GONE
        }

        /**
         * Row that shows only the pager icon and progress view with the status area collapsed.
         */
        fun showAsPagerMode() {
            pagerMoreIcon.visibility = View.VISIBLE
            pagerRefreshProgress.visibility = View.VISIBLE
            _showStatusArea(false)  // medium row height
            leftLabelColorIndicator.visibility = View.GONE
            dummySpacer.visibility = View.GONE
        }

        /**
         * Row whose only visible part is dummySpacer.
         */
        fun showAsDummySpacerMode() {
            pagerMoreIcon.visibility = View.GONE
            pagerRefreshProgress.visibility = View.GONE
            _showStatusArea(false)  // medium row height
            leftLabelColorIndicator.visibility = View.GONE
            dummySpacer.visibility = View.VISIBLE
        }

        /**
         * Full status row; photos and quote views come back VISIBLE here, so hiding them is left
         * to later calls such as hidePhotoArea and _showQuoteArea(false).
         */
        fun showAsStatusMode() {
            pagerMoreIcon.visibility = View.GONE
            pagerRefreshProgress.visibility = View.GONE
            _showStatusArea(true)   // big row height
            leftLabelColorIndicator.visibility = View.VISIBLE
            dummySpacer.visibility = View.GONE
        }

        /**
         * Sets the whole status block, photos included, to VISIBLE when b is true and GONE
         * otherwise.
         */
        private fun _showStatusArea(b: Boolean) {
            val viewList = arrayOf(
                    statusAreaLeftTopSpace,
                    thumbImage,
                    replyUserIcon,
                    nameLineText,
                    dateText,
                    bodyText,
                    photoImage1, photoImage1VideoMark,
                    photoImage2, photoImage2VideoMark,
                    photoImage3, photoImage3VideoMark,
                    photoImage4, photoImage4VideoMark,
                    photoImage5, photoImage5VideoMark,
                    favoriteSourceLineText,
                    linearlayoutForRTLine,
                    statusAreaLeftBottomSpace)

            for (view in viewList) {
                view.visibility = if (b) View.VISIBLE else View.GONE
            }

            // 引用RT表示
            for (view in arrayOf(
                    quoteAreaBorder,
                    quoteNameLineText,
                    quoteBodyText,
                    quotePhotoImage1,
                    quotePhotoImage1VideoMark
            )) {
                view.visibility = if (b) View.VISIBLE else View.GONE
            }
        }

        /**
         * Switches only the quote views; it must come after _showStatusArea, which would otherwise
         * overwrite it.
         */
        fun _showQuoteArea(b: Boolean) {
            val viewList = arrayOf(
                    quoteAreaBorder,
                    quoteNameLineText,
                    quoteBodyText,
                    quotePhotoImage1,
                    quotePhotoImage1VideoMark
            )
            for (view in viewList) {
                view.visibility = if (b) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * The inflater is the only thing kept from the activity; its identity checks go through the
     * renderer.
     */
    init {
        // Viewのレイアウト
        this.inflater = LayoutInflater.from(activity)
    }

    /**
     * Keeps the RecyclerView so getItemPosition can map a tapped view to its adapter position.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        mRecyclerView = recyclerView
    }

    /**
     * Cleared on detach, after which getItemPosition returns -1 and every tap is ignored.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        mRecyclerView = null
    }

    // Viewの再利用時に呼び出される (そのため重い処理はここに書かない)
    override fun onBindViewHolder(viewholder: ViewHolder, position: Int) {
        // 一旦画像の読み込み処理をキャンセル
        if (!viewholder.tasks.isEmpty()) {
            // Cancelling asks each task to stop; under AsyncTask's contract a cancelled task's
            // result is not delivered to onPostExecute, so a slow load cannot paint into this
            // reused row.
            for (task in viewholder.tasks) {
                task.cancel(true)   // isCancelled will returns true from here on out
            }
            // Emptied so the next bind's tasks are not mixed with already cancelled ones.
            viewholder.tasks.clear()
        }

        // Recorded before render so the renderer sees the position for this bind.
        viewholder.currentPosition = position

        // 画像表示オプションがOFFの場合、ビューの再利用で前回の画像が見えてしまわないようにする
        viewholder.setDummyUrlToPhotoImages()

        // The renderer fills the row from the same list getItemCount reads.
        val item = renderer.getItems()[position]
        renderer.render(viewholder, position, item)
    }

    /**
     * Every row uses one layout and one view type; all listeners point at this adapter, so onClick
     * and onLongClick tell views apart by id.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = inflater.inflate(R.layout.list_row_timeline, parent, false)
        val holder = ViewHolder(v)

        // クリックリスナー
        v.setOnClickListener(this)
        v.setOnLongClickListener(this)
        holder.setImageClickListener(this)
        holder.setImageLongClickListener(this)
        holder.quoteAreaBorder.setOnClickListener(this)

        // リップルエフェクト用背景
        v.setBackgroundResource(holder.selectableItemBackgroundId)

        // Stores the holder on the row view itself, where code that is given the root view can get
        // the holder back from its tag.
        v.tag = holder

        return holder
    }

    /**
     * Maps the tapped view to its row's item and then, by view id, to one listener callback.
     */
    override fun onClick(v: View) {
        val position = getItemPosition(v)
        // Negative when the adapter is detached, the row root can't be found, or the position is
        // outside the item list.
        if (position < 0) {
            // not found
            return
        }
        h.a("MyRowAdapterForTimeline: onClick[$position]")
        val data = renderer.getItems()[position]

        // Looked up on every tap, so swapping the listener in config takes effect without
        // rebinding.
        val onRowClickListener = renderer.config.onRowClickListener
        if (onRowClickListener != null) {
            when (v.id) {
                R.id.list_row_root -> // ツイートエリア全体
                    onRowClickListener.onClick(data, position, v)
                R.id.quote_area_border -> // 引用RTエリア
                    onRowClickListener.onClickQuoteArea(data, position)
                R.id.thumb_image -> // サムネイル
                    onRowClickListener.onClickThumbnail(data, position)
                R.id.reply_user_thumb_icon -> // リプライ先ユーザーのアイコン
                    onRowClickListener.onClickReplyThumbnail(data, position)
                // A photo and its video mark share one index: tapping photo_image3_video_mark
                // calls onClickPicture with pictureIndex 2.
                R.id.photo_image1, R.id.photo_image1_video_mark -> onRowClickListener.onClickPicture(v, data, position, 0)
                R.id.photo_image2, R.id.photo_image2_video_mark -> onRowClickListener.onClickPicture(v, data, position, 1)
                R.id.photo_image3, R.id.photo_image3_video_mark -> onRowClickListener.onClickPicture(v, data, position, 2)
                R.id.photo_image4, R.id.photo_image4_video_mark -> onRowClickListener.onClickPicture(v, data, position, 3)
                R.id.photo_image5, R.id.photo_image5_video_mark -> onRowClickListener.onClickPicture(v, data, position, 4)
            }
        }
    }

    /**
     * Same id mapping as onClick without the quote area and reply icon; the listener's Boolean is
     * returned as is.
     */
    override fun onLongClick(v: View): Boolean {
        val position = getItemPosition(v)
        if (position < 0) {
            // not found
            return false
        }
        val data = renderer.getItems()[position]
        val onRowClickListener = renderer.config.onRowClickListener
        if (onRowClickListener != null) {
            when (v.id) {
                R.id.list_row_root // ツイートエリア全体
                    -> return onRowClickListener.onLongClick(data, position, v)
                R.id.thumb_image // サムネイル
                    -> return onRowClickListener.onLongClickThumbnail(data, position)
                R.id.photo_image1, R.id.photo_image1_video_mark -> return onRowClickListener.onLongClickPicture(v, data, position, 0)
                R.id.photo_image2, R.id.photo_image2_video_mark -> return onRowClickListener.onLongClickPicture(v, data, position, 1)
                R.id.photo_image3, R.id.photo_image3_video_mark -> return onRowClickListener.onLongClickPicture(v, data, position, 2)
                R.id.photo_image4, R.id.photo_image4_video_mark -> return onRowClickListener.onLongClickPicture(v, data, position, 3)
                R.id.photo_image5, R.id.photo_image5_video_mark -> return onRowClickListener.onLongClickPicture(v, data, position, 4)
            }
        }
        // Reached with no listener set or for an id not in the when, leaving the long press
        // unconsumed.
        return false
    }

    /**
     * Set only between onAttachedToRecyclerView and onDetachedFromRecyclerView.
     */
    private var mRecyclerView: RecyclerView? = null

    /**
     * Finds the row root holding the tapped child through MyRowAdapterUtil.findRootView, then asks
     * the RecyclerView for that root's adapter position.
     */
    private fun getItemPosition(v: View): Int {
        // Without an attached RecyclerView no position can be resolved.
        if (mRecyclerView == null) return -1

        val rootView = MyRowAdapterUtil.findRootView(v)

        if (rootView == null) {
            h.g("but root view not found")
            return -1
        }

        val rv = mRecyclerView!!
        // getChildAdapterPosition gives RecyclerView.NO_POSITION (-1) when the view has no valid
        // adapter position, for example while it is being removed.
        var position = rv.getChildAdapterPosition(rootView)
        h.e("[$position]")
        // Also rejects positions past the renderer's current list: with 10 items, position 10
        // becomes -1, so callers never index out of range.
        if (position < 0 || position >= renderer.getItems().size) {
            // not found -> invalid position
            h.h("invalid position[$position]")
            position  = -1
        }
        return position
    }
}
