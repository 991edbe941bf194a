/*
 * Opens the media viewer or player for the status at the fragment's current list position. Linked
 * URL entities are checked first, and the first one that mediaUrlDispatcher recognises as media is
 * opened. Otherwise the first attached media entity is opened. If neither exists, only a log line
 * is written. The labelled run block lets each successful open skip that final log.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import jp.quasatro.util.MyLog

class ShowCurrentImagePreviewPresenter(
    val f: TimelineFragment
) {
    fun showCurrentImagePreview() {
        MyLog.dd("画像プレビュー")
        val current = f.currentPositionListItem
        // Returns when the fragment has no activity.
        f.activity ?: return
        run foundImage@{
            val status = FragmentUtil.getActualStatusFromListData(current)
            if (status != null) {
                // URLエンティティからURLを開く
                for (url in status.urlEntities) {
                    val expandedUrl = url.expandedURL
                    if (f.mediaUrlDispatcher.isMediaUrl(url.expandedURL)) {
                        MyLog.dd("url: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[$expandedUrl]")
                        // 画像ビューアを開く
                        f.mediaUrlPresenter.openMedia(f, status, expandedUrl)
                        // Leaves only the run block; nothing follows it, so the method ends here
                        // too.
                        return@foundImage
                    }
                }

                // media urlエンティティからURLを開く
                if (status.mediaEntities.isNotEmpty()) {
                    // Only the first attached media is used, so a status with four photos opens
                    // the first photo's https URL.
                    val expandedUrl = status.mediaEntities[0].mediaURLHttps
                    MyLog.dd("media: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[$expandedUrl]")
                    // 画像ビューアを開く
                    f.mediaUrlPresenter.openMedia(f, status, expandedUrl)
                    return@foundImage
                }
            }

            // イメージアイテムが見つからなかった
            MyLog.dd("no image item found")
        }
    }
}
