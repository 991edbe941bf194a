/*
 * Opens the index-th media of a Mastodon status in the image viewer. Each media item gets its own
 * save-file display name, built from the status, the tab account's instance name and the item's
 * position.
 */
package com.fennoria.pf_impl

import androidx.activity.ComponentActivity

import com.fennoria.core.util.SaveFileDisplayNameProvider

import mastodon4j.api.entity.Status

class MediaUrlPresenterMastodonWrapper(private val mediaUrlPresenter: MediaUrlPresenterImpl) {
    private val mediaUrlDispatcher = mediaUrlPresenter.mediaUrlDispatcher
    private val logger = mediaUrlDispatcher.getLogger

    fun openMediaForMastodon(activity: ComponentActivity, impl: PagerFragmentImpl?, status: Status, index: Int) {
        val target = mediaUrlDispatcher.getRenderMediaEntitiesFromMstStatus(status)
        // An index past the end opens nothing.
        if (index < target.size) {
            val targetMedia = target[index]
            logger.dd("index[${index}], target[${targetMedia}]")

            // 保存ファイル名用の表示名をメディアごとに作成する(mediaEntities に対応する位置でないと意味がない)
            val displayNames = target.indices.map {
                // Names are made for every position, not only the selected one, so the viewer can
                // name whichever page is saved; the instance name is null without a fragment.
                SaveFileDisplayNameProvider.createDisplayNameOfToot(status, impl?.tabAccountIdWIN?.instanceName, it)
            }

            // 画像ビューアーを開く
            mediaUrlPresenter.openMedia(activity, impl, targetMedia.url, target, displayNames)
        }
    }
}
