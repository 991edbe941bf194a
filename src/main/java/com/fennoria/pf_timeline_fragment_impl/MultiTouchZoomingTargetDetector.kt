/*
 * Decides what a pinch gesture should zoom on a timeline page. The first two pointers are mapped
 * to list rows and to the innermost views they touch. A thumbnail image or link area under either
 * finger selects that target; otherwise the font is zoomed.
 */
package com.fennoria.pf_timeline_fragment_impl

import android.view.MotionEvent

import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.listdata.TweetListData
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.util.retweetedStatusOrStatus
import com.fennoria.timeline_renderer_api.ui.RoundImageView

class MultiTouchZoomingTargetDetector(private val fragment: PagerFragmentImpl) {
    /**
     * These are lazy, so the fragment's logger and dispatcher are read on first use rather than at
     * construction.
     */
    private val logger by lazy { fragment.logger }
    private val mediaUrlDispatcher by lazy { fragment.mediaUrlDispatcher }

    /**
     * Resolves the row's data to the displayed status, taking the retweeted one when present, and
     * asks the dispatcher for its media; a missing piece or an unknown row type yields null.
     */
    private fun getTargetStatusMediaEntities(tfi: TimelineFragmentInterface, position: Int): List<RenderMediaEntity>? {
        val listData = tfi.viewModel.getStatusList(position)
        if (listData is StatusListData) {
            val status = listData.status ?: return null
            val targetStatus = status.retweetedStatusOrStatus ?: return null
            return mediaUrlDispatcher.getRenderMediaEntities(targetStatus)
        } else if (listData is TweetListData) {
            val tweet = listData.tweet ?: return null
            val targetTweet = tweet.retweetedTweetOrTweet ?: return null
            return mediaUrlDispatcher.getRenderMediaEntitiesFromTweet(targetTweet)
        } else {
            return null
        }
    }

    fun detectMultiTouchTarget(event: MotionEvent): MultiTouchZoomingTarget {
        // The smart cast here lets fragment be passed below as a TimelineFragmentInterface; any
        // other fragment always gets Font.
        if (fragment is TimelineFragmentInterface) {
            val recyclerView = fragment.mRecyclerViewPresenter.mRecyclerView

            // オブジェクト(フォント＋画像)拡縮指定
            val pointerCount = event.pointerCount
            if (pointerCount <= 1) {
                // 指が２本未満の場合は拡大指定されていない
                return MultiTouchZoomingTarget.Font
            }

            // ２点以上タッチされている。
            // タッチ位置のビューを取得する
            val x0 = event.getX(0)
            val y0 = event.getY(0)
            val x1 = event.getX(1)
            val y1 = event.getY(1)
            logger.dd("detected at [${x0.toInt()}, ${y0.toInt()}], [${x1.toInt()}, ${y1.toInt()}]")
            val touched = RecyclerViewTouchedInfoDetector(recyclerView, logger)
            val listPairs = arrayOf(
                    touched.detectTouchedRowInfo(x0, y0),
                    touched.detectTouchedRowInfo(x1, y1))
            // Finger 0 is checked fully before finger 1, so when the fingers hit different targets
            // the first finger's target wins.
            for (listPositionAndTouchedView in listPairs) {
                val position = listPositionAndTouchedView.first
                val touchedChild = listPositionAndTouchedView.second
                // One media entity selects the single thumbnail and several select the
                // multi-thumbnail layout; an empty or null list falls through to the link-id check
                // below.
                if (touchedChild is RoundImageView) {
                    // メディアの数で拡縮対象を決める
                    val items = getTargetStatusMediaEntities(fragment, position)
                    logger.dd("$position : ${items?.size}")
                    if (items != null) {
                        if (items.size == 0) {
                            // skip/next
                        } else if (items.size == 1) {
                            // 拡縮対象
                            return MultiTouchZoomingTarget.SingleThumbnailImage
                        } else {
                            // 先に見つかるものを優先する
                            return MultiTouchZoomingTarget.MultiThumbnailImage
                        }
                    }
                }

                // A null touchedChild, as when a touch lands between rows, matches none of the
                // ids, and the loop moves on to the next finger.
                val touchedChildId = touchedChild?.id
                if (touchedChildId == R.id.link_url_image ||
                        touchedChildId == R.id.link_url_text ||
                        touchedChildId == R.id.link_url_border) {
                    logger.dd("target is link_area")
                    return MultiTouchZoomingTarget.LinkThumbnailImage
                }
            }
        }

        return MultiTouchZoomingTarget.Font
    }
}
