/*
 * Shows the menu for one media item of a Misskey note. It looks up the RenderMediaEntity whose url
 * equals the tapped URL, and that match decides the video or image title, whether alt text is
 * listed, and the index passed to the preview. It offers preview, open in browser and, only inside
 * MkyTimelineFragment, save. Each of these three actions calls safeCloseCurrentDialog after it
 * acts.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.shared_api.RenderMediaEntity
import misskey4j.entity.Note
import org.koin.core.component.KoinComponent

class ShowMkyMediaUrlSubMenuPresenter(private val pagerFragment: PagerFragmentImpl) :
    KoinComponent {

    private val logger = pagerFragment.logger

    fun show(note: Note, mediaUrl: String) {
        logger.dd("url[$mediaUrl]")
        pagerFragment.activity?.let { activity ->
            val builder = activity.createIconAlertDialogBuilderFromIconProvider()

            // 対象URLに応じたEntityを取得
            val renderMediaEntityList =
                pagerFragment.mediaUrlDispatcher.getRenderMediaEntitiesFromMkyNote(note)
            // When no entity has this URL the index is -1, so the entity is null and the menu
            // falls back to the image layout; the preview still receives -1 as is.
            val index = renderMediaEntityList.indexOfFirst { it.url == mediaUrl }
            val renderMediaEntity = if (index != -1) {
                renderMediaEntityList[index]
            } else {
                null
            }

            // ビデオ判定
            val isVideo = renderMediaEntity?.type == RenderMediaEntity.Type.Video
            logger.dd("isVideo[$isVideo], index[$index], ee[$renderMediaEntity]")

            builder.setTitle(if (isVideo) R.string.video_menu else R.string.image_menu)

            // 代替テキスト
            renderMediaEntity?.extAltText?.let { alt ->
                builder.addMenu(alt, TPIcons.mediaAltText) {
                    // do nothing
                }
            }

            // プレビュー
            builder.addMenu(R.string.media_menu_preview, if (isVideo) TPIcons.previewVideo else TPIcons.previewImage) {
                // プレビュー
                pagerFragment.mediaUrlPresenter.openMediaForMisskey(
                    pagerFragment.requireActivity(),
                    pagerFragment,
                    note,
                    index
                )

                pagerFragment.safeCloseCurrentDialog()
            }

            // ブラウザーで開く
            builder.addMenu(R.string.browser_open_browser_button, TPIcons.shareWithBrowser) {
                // Without a FennoRia activity nothing opens, and the dialog stays open.
                val fennoRiaActivity = pagerFragment.fennoRiaActivity ?: return@addMenu

                // For video the entity's url is used; because the entity was found by equality
                // with mediaUrl, both give the same address when the entity exists.
                val finalUrl = if (isVideo) {
                    logger.dd("mediaUrl[$mediaUrl], ee[$renderMediaEntity], renderMediaEntityList[${renderMediaEntityList.joinToString(",")}]")
                    renderMediaEntity?.url
                } else {
                    mediaUrl
                }
                fennoRiaActivity.openExternalBrowser(finalUrl)
                pagerFragment.safeCloseCurrentDialog()
            }

            // 保存
            if (pagerFragment is MkyTimelineFragment) {
                builder.addMenu(R.string.image_menu_save, TPIcons.download) {
                    (pagerFragment).saveImageOrVideoWithCheck(mediaUrl, note)
                    pagerFragment.safeCloseCurrentDialog()
                }
            }

            builder.create().show()
        }
    }

}
