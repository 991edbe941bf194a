/*
 * Adapts the renderer's list to a RecyclerView: onCreateViewHolder inflates one row layout and
 * makes this adapter the click and long-click listener of its parts, and bind cancels the holder's
 * pending work before the renderer draws the row. Mute state is only read from the shared cache
 * keyed by post id, and visible positions come from the attached LinearLayoutManager. The renderer
 * gets a callback for refreshing single rows, and redraws that only add complementary data travel
 * as a payload so shown pictures are kept. Animated emoji drawables are collected so they can be
 * started and stopped together.
 */
package com.fennoria.timeline_renderer_impl

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.core.ui.adapter.CoreRendererDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.MuteCheckResult
import com.fennoria.shared_core.SharedAppCache
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_impl.databinding.ListRowFennoria1TimelineBinding
import kotlinx.coroutines.Job
import com.fennoria.timeline_renderer_api.TimelineAdapterViewHolder as ApiTimelineAdapterViewHolder

/**
 * Inflates the timeline rows, binds them through the renderer and sends clicks and long clicks,
 * chosen by view id, to the row listeners of the config.
 */
class TimelineAdapterImpl(private val timelineRenderer: TimelineRenderer) : TimelineAdapter(timelineRenderer),
    View.OnClickListener, View.OnLongClickListener {

    /**
     * Set only between attach and detach; while it is null, visibleIndexes is empty, emoji
     * invalidation does nothing and getItemPosition is given null.
     */
    private var mRecyclerView: RecyclerView? = null

    /**
     * Animated emoji drawables kept running while this adapter lives.
     */
    private val animationDrawables = HashSet<Drawable>()

    private val logger = timelineRenderer.logger

    init {
        // Lets the renderer ask for one row to be rebound; a position outside the current list,
        // such as one left after rows were removed, is ignored instead of being passed to
        // notifyItemChanged.
        timelineRenderer.bindingAdapterNotifier = { position ->
            if (position in items.indices) notifyItemChanged(position)
        }
    }

    /**
     * Reference identity, not equals: another instance of the same screen counts as different.
     */
    override fun isSameActivity(activity: Activity): Boolean = timelineRenderer.mActivity === activity

    override fun isSameFragment(fragment: Fragment): Boolean = timelineRenderer.mFragment === fragment

    override fun getItemCount(): Int = items.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        mRecyclerView = null
    }

    /**
     * A post row is muted when mute is on and its mute check (cached by post id) found a reason.
     */
    override fun isMuting(position: Int): Boolean {
        // With mute off no row counts as muted, whatever the cache holds.
        if (config.disableMute) return false
        val data = items.getOrNull(position) ?: return false
        // Pager and spacer rows are never muted.
        if (data.type.isPager() || data.type == ListData.Type.DUMMY_SPACER) return false
        // A post with no cached result is treated as not muted.
        val result = SharedAppCache.sMuteStatusIdCache.get(data.id) ?: return false
        return result != MuteCheckResult.None
    }

    override fun getFirstNonMuteItemPosition(): Int {
        // With mute off this is 0 even for an empty list; with mute on, an empty or fully muted
        // list gives NO_POSITION.
        if (config.disableMute) return 0
        for (i in items.indices) {
            if (!isMuting(i)) return i
        }
        return RecyclerView.NO_POSITION
    }

    override val visibleIndexes: List<Int>
        get() {
            // Any other layout manager, or none, yields no visible rows.
            val layoutManager = mRecyclerView?.layoutManager as? LinearLayoutManager ?: return emptyList()
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return emptyList()
            // Both ends include partly visible rows: first 3 and last 6 give [3, 4, 5, 6].
            return (first..last).toList()
        }

    override fun findFirstRealVisibleItemPosition(): Int {
        for (i in visibleIndexes) {
            val data = items.getOrNull(i) ?: continue
            // Spacer rows are skipped here as well as muted ones, while pager rows count as real.
            if (data.type != ListData.Type.DUMMY_SPACER && !isMuting(i)) return i
        }
        return RecyclerView.NO_POSITION
    }

    override fun notifyDataSetChangedWithComplementaryRendering(positions: ArrayList<Int>): Boolean {
        // A set gives constant-time membership tests. Rows off screen are not notified; they get a
        // full bind when they scroll in.
        val visible = visibleIndexes.toHashSet()
        var notified = false
        for (position in positions) {
            if (position in visible) {
                notifyItemChanged(position, PAYLOAD_COMPLEMENTARY_RENDERING)
                notified = true
            }
        }
        return notified
    }

    override fun notifyDataSetChangedForEmojiRedrawing(needsRelayout: Boolean) {
        if (needsRelayout) {
            notifyDataSetChanged()
            return
        }
        // The spans are already in place: the shown rows only draw again.
        val recyclerView = mRecyclerView ?: return
        // Only attached children are invalidated; rows not attached are drawn on their next bind.
        for (i in 0 until recyclerView.childCount) {
            val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) as? TimelineAdapterViewHolder ?: continue
            holder.binding.nameLineText.invalidate()
            holder.binding.bodyText.invalidate()
            holder.binding.favoriteSourceLineText.invalidate()
            holder.binding.spoilerText.invalidate()
            holder.binding.voteText.invalidate()
        }
    }

    override fun storeAnimationDrawable(drawable: Drawable) {
        // A set, so storing the same drawable again does not raise the count.
        animationDrawables.add(drawable)
    }

    override fun getAnimationDrawableCount(): Int = animationDrawables.size

    override fun setAnimationState(animating: Boolean) {
        animationDrawables.forEach {
            // Drawables that are not Animatable are kept but skipped.
            val animatable = it as? android.graphics.drawable.Animatable ?: return@forEach
            if (animating) animatable.start() else animatable.stop()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApiTimelineAdapterViewHolder {
        // attachToParent is false because RecyclerView adds the row view itself.
        val binding = ListRowFennoria1TimelineBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val holder = TimelineAdapterViewHolder(binding)

        // Every clickable part reports to this adapter, which tells the parts apart by view id in
        // onClick and onLongClick; the reply icon and the vote views get no long-click listener.
        binding.virtualRow.setOnClickListener(this)
        binding.virtualRow.setOnLongClickListener(this)
        binding.thumbImage.setOnClickListener(this)
        binding.thumbImage.setOnLongClickListener(this)
        binding.replyUserThumbIcon.setOnClickListener(this)
        holder.photoImages.forEach {
            it.photoImage.setOnClickListener(this)
            it.photoImage.setOnLongClickListener(this)
            it.videoMark.setOnClickListener(this)
            it.videoMark.setOnLongClickListener(this)
        }
        binding.voteAreaBorder.setOnClickListener(this)
        binding.voteText.setOnClickListener(this)
        binding.linkUrlBorder.setOnClickListener(this)
        binding.linkUrlBorder.setOnLongClickListener(this)
        CoreRendererDelegate.setBodyTextLineSpacing(binding.bodyText)

        binding.virtualRow.setBackgroundResource(holder.selectableItemBackgroundId)
        binding.root.tag = holder
        return holder
    }

    override fun onBindViewHolder(holder: ApiTimelineAdapterViewHolder, position: Int) {
        bind(holder as TimelineAdapterViewHolder, position, false)
    }

    override fun onBindViewHolder(holder: ApiTimelineAdapterViewHolder, position: Int, payloads: MutableList<Any>) {
        // RecyclerView may merge several payloads into one list, so only the presence of ours is
        // checked; an empty list means a full bind.
        bind(holder as TimelineAdapterViewHolder, position, payloads.contains(PAYLOAD_COMPLEMENTARY_RENDERING))
    }

    private fun bind(holder: TimelineAdapterViewHolder, position: Int, complementaryRendering: Boolean) {
        // Work started for the row this holder showed before must not draw into the new one.
        holder.job.cancel()
        // A cancelled Job cannot be reused, so work started by this bind needs a new one.
        holder.job = Job()
        holder.tasks.forEach { it.cancel(true) }
        holder.tasks.clear()

        holder.currentPosition = position
        // Set only for the render call and reset right after, so a later full bind of this holder
        // draws its pictures again.
        holder.skipPhotoRendering = complementaryRendering

        timelineRenderer.render(holder, position, items[position])
        holder.skipPhotoRendering = false

        // Whether the body needs "show more" is known once it is laid out.
        val bodyText = holder.binding.bodyText
        bodyText.post {
            timelineRenderer.rendererDelegate.onBodyTextDrawn(bodyText, holder.binding.showMoreBodyButton, timelineRenderer.mFragment)
        }
    }

    private fun getItemPosition(view: View): Int =
        CoreRendererDelegate.getItemPosition(view, mRecyclerView, items.size, logger)

    override fun onClick(v: View) {
        val position = getItemPosition(v)
        // A negative position means no row was found for the view, and the click is ignored.
        if (position < 0) return
        val data = items[position]
        val listeners = config.onRowClickListeners
        // When both forms are set, onRowClickListeners wins and onRowClickListener is never
        // called.
        if (listeners == null) {
            // The older single listener form.
            val listener = config.onRowClickListener ?: return
            // This form has no vote or link handlers: those views reach else, where pictureIndexOf
            // gives null and nothing happens.
            when (v.id) {
                R.id.virtual_row, R.id.list_row_root -> listener.onClick(data, position, v)
                R.id.thumb_image -> listener.onClickThumbnail(data, position)
                R.id.reply_user_thumb_icon -> listener.onClickReplyThumbnail(data, position)
                else -> pictureIndexOf(v.id)?.let { listener.onClickPicture(v, data, position, it) }
            }
            return
        }
        // A null handler in onRowClickListeners drops the click without any other action.
        when (v.id) {
            R.id.virtual_row, R.id.list_row_root -> listeners.onClick?.invoke(data, position, v)
            R.id.thumb_image -> listeners.onClickThumbnail?.invoke(data, position)
            R.id.reply_user_thumb_icon -> listeners.onClickReplyThumbnail?.invoke(data, position)
            R.id.vote_area_border, R.id.vote_text -> listeners.onClickVoteArea?.invoke(data, position)
            R.id.link_url_border -> listeners.onClickLinkArea?.invoke(data, position)
            else -> pictureIndexOf(v.id)?.let { listeners.onClickPicture?.invoke(v, data, position, it) }
        }
    }

    override fun onLongClick(v: View): Boolean {
        val position = getItemPosition(v)
        if (position < 0) return false
        val data = items[position]
        val listeners = config.onRowClickListeners
        if (listeners == null) {
            val listener = config.onRowClickListener ?: return false
            // In this form, link long clicks reach else and return false.
            return when (v.id) {
                R.id.virtual_row, R.id.list_row_root -> listener.onLongClick(data, position, v)
                R.id.thumb_image -> listener.onLongClickThumbnail(data, position)
                else -> pictureIndexOf(v.id)?.let { listener.onLongClickPicture(v, data, position, it) } ?: false
            }
        }
        // A missing handler or an unmatched view gives null, which becomes false, so the long
        // click is not consumed.
        return when (v.id) {
            R.id.virtual_row, R.id.list_row_root -> listeners.onLongClick?.invoke(data, position, v)
            R.id.thumb_image -> listeners.onLongClickThumbnail?.invoke(data, position)
            R.id.link_url_border -> listeners.onLongClickLinkArea?.invoke(data, position)
            else -> pictureIndexOf(v.id)?.let { listeners.onLongClickPicture?.invoke(v, data, position, it) }
        } ?: false
    }

    /**
     * Maps a photo view and its video mark to the same 0-based picture index:
     * photo_image3_video_mark gives 2, and any other id gives null.
     */
    private fun pictureIndexOf(id: Int): Int? = when (id) {
        R.id.photo_image1, R.id.photo_image1_video_mark -> 0
        R.id.photo_image2, R.id.photo_image2_video_mark -> 1
        R.id.photo_image3, R.id.photo_image3_video_mark -> 2
        R.id.photo_image4, R.id.photo_image4_video_mark -> 3
        R.id.photo_image5, R.id.photo_image5_video_mark -> 4
        else -> null
    }

    private companion object {
        /**
         * Redraw of a row that only adds complementary data (counts, polls): pictures already
         * shown are kept.
         */
        const val PAYLOAD_COMPLEMENTARY_RENDERING = "complementary"
    }
}
