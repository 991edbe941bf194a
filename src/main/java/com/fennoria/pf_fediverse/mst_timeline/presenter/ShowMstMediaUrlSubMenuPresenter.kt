/*
 * Builds and shows a menu for one media URL inside a Mastodon status. It resolves the status's
 * media list through the fragment's mediaUrlDispatcher and finds the entry whose url equals
 * mediaUrl. That entry's type picks video or image wording and icons. Its index goes to
 * openMediaForMastodon for the preview. The entries are alt text, preview and open in browser,
 * plus save only when the fragment is an MstTimelineFragment. The preview, browser and save
 * actions call safeCloseCurrentDialog when they run to the end.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.icon_api.MenuIcon
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.R
import com.fennoria.core_fediverse.mediaurldispatcher.getRenderMediaEntitiesFromMstStatus
import com.fennoria.pf_fediverse.MediaUrlPresenterMastodonWrapper
import com.fennoria.shared_api.RenderMediaEntity
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Status
import org.koin.core.component.KoinComponent

internal class ShowMstMediaUrlSubMenuPresenter(
    private val f: PagerFragmentImpl,
) : KoinComponent {
    /**
     * The logger is read from the fragment once, at construction.
     */
    private val logger: MyLogger = f.logger

    fun show(
        status: Status,
        mediaUrl: String,
    ) {
        logger.dd("url[$mediaUrl]")
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        val renderMediaEntityList = f.mediaUrlDispatcher.getRenderMediaEntitiesFromMstStatus(status)
        // If no entry matches, index is -1 and the entry is null, so isVideo is false and the
        // image title and icons are used. The -1 index is still passed to the preview call.
        val index = renderMediaEntityList.indexOfFirst { it.url == mediaUrl }
        val ee = if (index != -1) {
            renderMediaEntityList[index]
        } else {
            null
        }
        // The null-safe comparison makes a missing entry count as not a video.
        val isVideo = ee?.type == RenderMediaEntity.Type.Video
        logger.dd("isVideo[$isVideo], index[$index], ee[$ee]")
        builder.setTitle(if (isVideo) R.string.video_menu else R.string.image_menu)

        // altText
        ee?.extAltText?.also { altText ->
            // 代替テキストの表示のみ(現状できることなし)
            builder.addMenu(MenuIcon(TPIcons.mediaAltText), altText) {}
        }

        // プレビュー
        builder.addMenu(
            MenuIcon(if (isVideo) TPIcons.previewVideo else TPIcons.previewImage),
            R.string.media_menu_preview
        ) {
            val mediaUrlPresenter = f.mediaUrlPresenter
            MediaUrlPresenterMastodonWrapper(mediaUrlPresenter).openMediaForMastodon(f.requireActivity(), f, status, index)
            f.safeCloseCurrentDialog()
        }

        // ブラウザで開く
        builder.addMenu(MenuIcon(TPIcons.shareWithBrowser), R.string.browser_open_browser_button) {
            // Opening the browser does nothing unless the activity is a FennoRiaActivity.
            val fennoRiaActivity = f.fennoRiaActivity ?: return@addMenu
            // for video
            val extractedUrl = if (isVideo) {
                logger.dd(
                    "mediaUrl[$mediaUrl], ee[$ee], renderMediaEntityList[" +
                        "${renderMediaEntityList.joinToString(",")}]"
                )
                ee?.url
            } else {
                // for image
                mediaUrl
            }
            // With a null URL the action returns without opening a browser or closing the dialog.
            fennoRiaActivity.openExternalBrowser(extractedUrl ?: return@addMenu)
            f.safeCloseCurrentDialog()
        }

        // The smart cast lets the save entry call saveImageOrVideoWithCheck; any other
        // PagerFragmentImpl gets no save entry.
        when (f) {
            is MstTimelineFragment -> {
                // 保存
                builder.addMenu(MenuIcon(TPIcons.download), R.string.image_menu_save) {
                    f.saveImageOrVideoWithCheck(mediaUrl, status)
                    f.safeCloseCurrentDialog()
                }
            }
        }
        // Unlike the link menu, this dialog is shown directly and is not passed to
        // setCurrentDialog.
        builder.create().show()
    }
}
