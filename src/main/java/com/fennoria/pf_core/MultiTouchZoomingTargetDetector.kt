/*
 * Decides what a two-finger pinch on a timeline list should zoom: one thumbnail, several
 * thumbnails, a link card, or the text font. detectMultiTouchTarget maps the first two pointers to
 * a row position and a touched child view through RecyclerViewTouchedInfoDetector. For image views
 * it fetches that row's media entities through getTargetStatusMediaEntities, which picks the
 * MediaUrlDispatcher extension that matches the row's list-data type. Pointer 0 is fully checked
 * before pointer 1, so the first match wins. Font is the fallback in every other case.
 */
package com.fennoria.pf_core

import android.view.MotionEvent
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.listdata.TweetListData
import com.fennoria.shared_core.util.retweetedStatusOrStatus
import com.fennoria.core_fediverse.mediaurldispatcher.getRenderMediaEntitiesFromMkyNote
import com.fennoria.core_fediverse.mediaurldispatcher.getRenderMediaEntitiesFromMstStatus
import com.fennoria.core_tw.mediaurldispatcher.getRenderMediaEntities
import com.fennoria.core_tw.mediaurldispatcher.getRenderMediaEntitiesFromTweet
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.pf_api.LegacyTimelineFragmentInterface as TimelineFragmentInterface
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.timeline_renderer_api.ui.RoundAltImageView
import jp.quasatro.util.MyLogger

class MultiTouchZoomingTargetDetector(private val fragment: PagerFragmentImpl) {
    /**
     * Read from the fragment on first access, not when the detector is built.
     */
    private val logger: MyLogger by lazy {
        fragment.logger
    }

    private val mediaUrlDispatcher: MediaUrlDispatcher by lazy {
        fragment.mediaUrlDispatcher
    }

    /**
     * Returns null when the row is none of the four handled list-data types, or when its status,
     * tweet or note is null; Twitter rows use the status given by retweetedStatusOrStatus or
     * getRetweetedTweetOrTweet.
     */
    private fun getTargetStatusMediaEntities(
        tfi: TimelineFragmentInterface,
        adapterPosition: Int,
    ): List<RenderMediaEntity>? {
        val statusListData = tfi.viewModel.getStatusList(adapterPosition)
        // Twitterの場合（StatusListData）
        if (statusListData is StatusListData) {
            val status = statusListData.status
            if (status != null) {
                val targetStatus = status.retweetedStatusOrStatus
                if (targetStatus != null) {
                    return mediaUrlDispatcher.getRenderMediaEntities(targetStatus)
                }
            }
        } else if (statusListData is TweetListData) {
            val statusWrap = statusListData.tweet
            if (statusWrap != null) {
                val targetStatus = statusWrap.getRetweetedTweetOrTweet()
                if (targetStatus != null) {
                    return mediaUrlDispatcher.getRenderMediaEntitiesFromTweet(targetStatus)
                }
            }
        } else if (statusListData is MkyNoteListData) {
            val note = statusListData.note ?: return null
            return mediaUrlDispatcher.getRenderMediaEntitiesFromMkyNote(note)
        } else if (statusListData is MstStatusListData) {
            val status = statusListData.status ?: return null
            return mediaUrlDispatcher.getRenderMediaEntitiesFromMstStatus(status)
        }
        return null
    }

    fun detectMultiTouchTarget(event: MotionEvent): MultiTouchZoomingTarget {
        val fragment = this.fragment
        // The timeline interface is needed to reach the recycler view and the view model; without
        // it, font zoom is chosen.
        if (fragment !is TimelineFragmentInterface) {
            return MultiTouchZoomingTarget.Font
        }
        val mRecyclerView = fragment.mRecyclerViewPresenter.mRecyclerView

        // Only pointers 0 and 1 are read below, so a single touch cannot name a pinch target.
        if (event.pointerCount <= 1) {
            return MultiTouchZoomingTarget.Font
        }

        val x0 = event.getX(0)
        val y0 = event.getY(0)
        val x1 = event.getX(1)
        val y1 = event.getY(1)
        logger.dd("detected at [${x0.toInt()}, ${y0.toInt()}], [${x1.toInt()}, ${y1.toInt()}]")

        // 2本の指それぞれの位置にある行とビューを取得する
        val detector = RecyclerViewTouchedInfoDetector(mRecyclerView, logger)
        // Each pair holds the adapter position (first) and the touched child view (second), which
        // may be null.
        val touchedViewPairs = arrayOf(
            detector.detectTouchedRowInfo(x0, y0),
            detector.detectTouchedRowInfo(x1, y1)
        )

        // A return inside this forEach exits detectMultiTouchTarget at once; if pointer 0 lands on
        // a three-image thumbnail, MultiThumbnailImage is returned and pointer 1 is never checked.
        touchedViewPairs.forEach { rowInfo ->
            val adapterPosition = rowInfo.first
            val view = rowInfo.second
            // An image view whose row gives null or empty entities falls through to the link-id
            // check below for the same view.
            if (view is RoundAltImageView) {
                val entities =
                    getTargetStatusMediaEntities(
                        this.fragment as TimelineFragmentInterface,
                        adapterPosition
                    )
                logger.dd("$adapterPosition : ${entities?.size?.toString() ?: "null"}")
                if (entities != null) {
                    // The entity count picks the target: for example, 1 gives
                    // SingleThumbnailImage, and 2 or more give MultiThumbnailImage.
                    when (entities.size) {
                        0 -> {
                            // エンティティがない場合はリンク領域の判定へ
                        }
                        1 -> {
                            // 1枚画像の場合
                            return MultiTouchZoomingTarget.SingleThumbnailImage
                        }
                        else -> {
                            // 複数枚画像の場合
                            return MultiTouchZoomingTarget.MultiThumbnailImage
                        }
                    }
                }
            }
            // A null view gives a null resId, which matches none of the three link card ids.
            val resId = view?.id
            if (resId == com.fennoria.core.R.id.link_url_image ||
                resId == com.fennoria.core.R.id.link_url_text ||
                resId == com.fennoria.core.R.id.link_url_border
            ) {
                logger.dd("target is link_area")
                return MultiTouchZoomingTarget.LinkThumbnailImage
            }
        }
        // 画像・LinkCard 以外の場合
        return MultiTouchZoomingTarget.Font
    }
}
