/*
 * Opens the media of the timeline row at the fragment's current position. The row is resolved to a
 * status, and its URL entities are scanned in order: the first one the fragment's media dispatcher
 * accepts is opened. If none matches, the first media entity's HTTPS URL is opened instead.
 * Nothing is opened when the fragment has no activity or the row yields no status.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_tw.MediaUrlPresenterTwitterWrapper
import com.fennoria.pf_tw.TwFragmentUtil
import jp.quasatro.util.MyLog

class ShowCurrentImagePreviewPresenter(
    val f: LegacyTimelineFragment
) {
    fun showCurrentImagePreview() {
        MyLog.dd("画像プレビュー")
        val listItem = f.currentPositionListItem

        // Stops before any status lookup when the fragment is detached, so no viewer is started
        // without an activity.
        if (f.activity == null) {
            return
        }

        val status = TwFragmentUtil.getActualStatusFromListData(listItem)
        if (status != null) {
            // Entitiesに含まれているURLで、メディアURLを開くかチェック
            for (urlEntity in status.urlEntities) {
                val url = urlEntity.expandedURL

                // 画像URLもしくは画像表示可能URLか?
                if (f.mediaUrlDispatcher.isMediaUrl(url)) {
                    MyLog.dd("url: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[$url]")

                    MediaUrlPresenterTwitterWrapper(f.mediaUrlPresenter)
                        .openMediaForTw(f, status, url)
                    return
                }
            }

            // メディアURLからも取得
            val mediaEntities = status.mediaEntities
            // Reached only when no URL entity matched; with several attachments only index 0 is
            // opened.
            if (mediaEntities.isNotEmpty()) {
                // 先頭の画像だけ開く
                val url = status.mediaEntities[0].mediaURLHttps
                MyLog.dd("media: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[$url]")

                MediaUrlPresenterTwitterWrapper(f.mediaUrlPresenter)
                    .openMediaForTw(f, status, url)
                return
            }
        }

        // 処理なし
        MyLog.dd("no image item found")
    }
}
