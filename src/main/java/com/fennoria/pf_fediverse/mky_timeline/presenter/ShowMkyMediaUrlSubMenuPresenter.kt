/*
 * Builds and shows a menu dialog of actions for one media URL in a Misskey note. It first looks up
 * the note's render media entity whose url equals the given URL; that entry decides the video or
 * image title and icon and supplies any alt text. Preview and external-browser entries are always
 * added; a download entry is added only in the Misky timeline, and thumbnail layout and size
 * entries only in the legacy timeline. Every entry except alt text closes the current dialog after
 * running.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import com.fennoria.config_api.ConfigProvider
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_fediverse.mediaurldispatcher.getRenderMediaEntitiesFromMkyNote
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.MediaUrlPresenterMisskeyWrapper
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_api.RenderMediaEntity
import misskey4j.entity.Note
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ShowMkyMediaUrlSubMenuPresenter(private val f: PagerFragmentImpl) : KoinComponent {
    private val configProvider by inject<ConfigProvider>()
    private val logger = f.logger
    fun show(note: Note, mediaUrl: String) {
        logger.dd { "url[$mediaUrl]" }

        // Without an attached activity no dialog can be built, so the call does nothing.
        val activity = f.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        val renderMediaEntityList = f.mediaUrlDispatcher.getRenderMediaEntitiesFromMkyNote(note)
        // The index is -1 when the URL is not among the note's media entities, and the entity is
        // then null.
        val index = renderMediaEntityList.indexOfFirst { it.url == mediaUrl }
        val e = if (index == -1) {
            null
        } else {
            renderMediaEntityList[index]
        }
        // A null entity counts as an image, so an unmatched URL gets the image title and preview
        // icon.
        val isVideo = e?.type == RenderMediaEntity.Type.Video
        logger.dd { "isVideo[$isVideo], index[$index], ee[$e]" }
        builder.setTitle(if (isVideo) R.string.video_menu else R.string.image_menu)

        // ALTテキスト表示
        e?.extAltText?.let { altText ->
            builder.addMenu(MenuIcon(TPIcons.mediaAltText), altText) {
                // do nothing
            }
        }

        // アプリ内プレビュー
        builder.addMenu(
            MenuIcon(if (isVideo) TPIcons.previewVideo else TPIcons.previewImage),
            R.string.media_menu_preview
        ) {
            MediaUrlPresenterMisskeyWrapper(f.mediaUrlPresenter)
                .openMediaForMisskey(f.requireActivity(), f, note, index)
            // The dialog is closed only after the preview has been opened.
            f.safeCloseCurrentDialog()
        }

        // 外部ブラウザで開く
        builder.addMenuByAction(MenuActionType.OpenBrowser) {
            val fennoRiaActivity = f.fennoRiaActivity ?: return@addMenuByAction
            // For video the matched entity's url is opened, falling back to the given URL when
            // nothing matched.
            if (isVideo) {
                logger.dd { "mediaUrl[$mediaUrl], ee[$e], renderMediaEntityList[${renderMediaEntityList.joinToString(",")}]" }
                fennoRiaActivity.openExternalBrowser(e?.url ?: mediaUrl)
            } else {
                fennoRiaActivity.openExternalBrowser(mediaUrl)
            }
            f.safeCloseCurrentDialog()
        }

        // ダウンロード
        if (f is MkyTimelineFragment) {
            builder.addMenuByAction(MenuActionType.Download) {
                f.saveImageOrVideoWithCheck(mediaUrl, note, index)
                f.safeCloseCurrentDialog()
            }
        }

        // Each config dialog here takes a callback that calls updateAllTabs, so tabs are redrawn
        // with the new thumbnail setting once it changes.
        if (f is LegacyTimelineFragment) {
            // サムネイルの縦並び/横並び設定
            builder.addMenuByAction(MenuActionType.ConfigThumbnailLayout) {
                configProvider.showThumbnailLayoutConfigDialog(activity) {
                    f.pagerFragmentViewModel.updateAllTabs()
                }
                f.safeCloseCurrentDialog()
            }

            // The size entry depends on how many media the note has: exactly one gives the
            // single-thumbnail setting, while two or more, and also zero, give the multi-thumbnail
            // setting.
            if (renderMediaEntityList.size == 1) {
                // 1枚サムネイル時のサイズ設定変更
                builder.addMenuByAction(MenuActionType.ChangeSingleThumbSize) {
                    configProvider.showSingleThumbnailSizeConfigDialog(activity) {
                        f.pagerFragmentViewModel.updateAllTabs()
                    }
                    f.safeCloseCurrentDialog()
                }
            } else {
                // 2枚以上サムネイル時のサイズ設定変更
                builder.addMenuByAction(MenuActionType.ChangeMultiThumbSize) {
                    configProvider.showMultiThumbnailSizeConfigDialog(activity) {
                        f.pagerFragmentViewModel.updateAllTabs()
                    }
                    f.safeCloseCurrentDialog()
                }
            }
        }

        // The dialog is created only after every entry has been added, so its entries are fixed
        // once it is shown.
        builder.create().show()
    }
}
