/*
 * Opens the index-th media of a Misskey note in the image viewer. Each attachment gets a save-file
 * display name built from the note, the tab's instance name and its position.
 */
package com.fennoria.pf_impl

import androidx.activity.ComponentActivity

import com.fennoria.core.util.SaveFileDisplayNameProvider

import misskey4j.entity.Note

class MediaUrlPresenterMisskeyWrapper(private val mediaUrlPresenter: MediaUrlPresenterImpl) {
    private val mediaUrlDispatcher = mediaUrlPresenter.mediaUrlDispatcher
    private val logger = mediaUrlDispatcher.getLogger

    fun openMediaForMisskey(activity: ComponentActivity, impl: PagerFragmentImpl?, note: Note, index: Int) {
        val target = mediaUrlDispatcher.getRenderMediaEntitiesFromMkyNote(note)
        // Both bounds are checked, so a negative index also opens nothing.
        if (index >= 0 && index < target.size) {
            val targetMedia = target[index]
            logger.dd("index[${index}], target[${targetMedia}]")

            // 保存ファイル名用の表示名をメディアごとに作成する(mediaEntities に対応する位置でないと意味がない)
            val displayNames = target.indices.map { i ->
                SaveFileDisplayNameProvider.createDisplayNameOfNote(
                    note,
                    impl?.tabAccountIdWIN?.instanceName,
                    i
                )
            }

            // 画像ビューアーを開く
            mediaUrlPresenter.openMedia(activity, impl, targetMedia.url, target, displayNames)
        }
    }
}
