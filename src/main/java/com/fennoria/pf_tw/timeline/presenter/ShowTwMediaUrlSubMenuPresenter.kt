/*
 * Shows the long-press menu for one media URL of a tweet, titled as a video or an image. It counts
 * as a video when getRenderVideoEntity finds a video entity for the URL, searching the tweet's
 * media entities and the complemented media cached under the entity's id. Preview and
 * open-in-browser entries are always present. A save entry is added when the fragment is a
 * TwTimelineFragment. Three thumbnail layout and size entries are added when it is a
 * LegacyTimelineFragment. Each entry calls safeCloseCurrentDialog after its action, and the
 * settings entries also rebind the adapter once the setting changes.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.icon_api.MenuIcon
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.fennoria.core_tw.mediaurldispatcher.getRenderVideoEntity
import com.fennoria.config_api.ConfigProvider
import com.fennoria.core.AppCache
import com.fennoria.core_tw.util.getId
import com.fennoria.pf_tw.MediaUrlPresenterTwitterWrapper
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_tw.R
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import twitter4j.EntitySupport

/**
 * Builds the long-press menu for one media URL of a tweet. Save and thumbnail-setting entries are
 * added only when the fragment is a LegacyTimelineFragment.
 */
class ShowTwMediaUrlSubMenuPresenter(private val f: PagerFragmentImpl) :
    KoinComponent {
    private val configProvider by inject<ConfigProvider>()
    /**
     * Log output goes to the fragment's own logger.
     */
    private val logger = f.logger
    fun show(
        entitySupport: EntitySupport,
        mediaUrl: String
    ) {
        logger.dd("url[$mediaUrl]")
        // No menu is shown while the fragment has no activity.
        val activity = f.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        // Cached complemented media for this tweet; it is passed to the video lookup alongside the
        // tweet's own media entities.
        val complementedMedia = AppCache.getComplementedMedias(
            entitySupport.getId()
        )
        val renderVideoEntity =
            f.mediaUrlDispatcher.getRenderVideoEntity(
                mediaUrl,
                entitySupport.mediaEntities,
                complementedMedia
            )
        // isVideo picks the title, the preview icon and which URL the browser entry opens.
        val isVideo = renderVideoEntity != null
        builder.setTitle(if (isVideo) R.string.video_menu else R.string.image_menu)

        // プレビュー
        builder.addMenu(
            MenuIcon(if (isVideo) TPIcons.previewVideo else TPIcons.previewImage),
            R.string.media_menu_preview,
            onClick = {
                MediaUrlPresenterTwitterWrapper(f.mediaUrlPresenter).openMediaForTw(
                    f,
                    entitySupport,
                    mediaUrl
                )
                f.safeCloseCurrentDialog()
            }
        )

        // ブラウザで開く
        builder.addMenu(
            MenuIcon(TPIcons.shareWithBrowser),
            R.string.browser_open_browser_button,
            onClick = {
                val fennoRiaActivity = f.fennoRiaActivity ?: return@addMenu
                val openUrl = if (isVideo) {
                    // Debug log of the resolved video entity and the tweet's media entities.
                    val ee = renderVideoEntity.toString()
                    val mediaEntities = entitySupport.mediaEntities
                    logger.dd("mediaUrl[$mediaUrl], ee[$ee], entitySupport.mediaEntities[${mediaEntities.joinToString(",")}]")
                    // A video opens the URL of its maximum-bitrate variant. If that URL is null,
                    // the action returns before anything opens and the menu stays open.
                    renderVideoEntity?.maxBitrateVariant?.url
                } else {
                    // An image opens the media URL itself.
                    mediaUrl
                }
                fennoRiaActivity.openExternalBrowser(openUrl ?: return@addMenu)
                f.safeCloseCurrentDialog()
            }
        )

        // 画像保存
        if (f is TwTimelineFragment) {
            // Saving goes through the fragment's saveImageOrVideoWithCheck with the URL and the
            // tweet.
            builder.addMenu(
                MenuIcon(TPIcons.download),
                R.string.image_menu_save,
                onClick = {
                    f.saveImageOrVideoWithCheck(mediaUrl, entitySupport)
                    f.safeCloseCurrentDialog()
                }
            )
        }

        // タイムライン画像のレイアウト設定
        if (f is LegacyTimelineFragment) {
            // This entry and the two size entries below open a config dialog, then close this
            // menu.
            builder.addMenu(
                MenuIcon(TPIcons.previewLayout),
                R.string.config_photo_thumbnail_layout,
                onClick = {
                    configProvider.showThumbnailLayoutConfigDialog(activity) {
                        // Once the layout setting changes, every row is rebound.
                        f.mAdapter?.notifyDataSetChanged()
                    }
                    f.safeCloseCurrentDialog()
                }
            )

            // 1画像サイズ
            builder.addMenu(
                MenuIcon(EntypoIcon.PICTURE, com.fennoria.domain.TPColor.COLOR_BLUE),
                R.string.config_change_one_photo_size,
                onClick = {
                    configProvider.showSingleThumbnailSizeConfigDialog(activity) {
                        // Every row is rebound so the new single-image size applies.
                        f.mAdapter?.notifyDataSetChanged()
                    }
                    f.safeCloseCurrentDialog()
                }
            )

            // 複数画像サイズ
            builder.addMenu(
                MenuIcon(EntypoIcon.PICTURE, com.fennoria.domain.TPColor.COLOR_BLUE),
                R.string.config_change_multi_photo_size,
                onClick = {
                    configProvider.showMultiThumbnailSizeConfigDialog(activity) {
                        // Every row is rebound so the new multi-image size applies.
                        f.mAdapter?.notifyDataSetChanged()
                    }
                    f.safeCloseCurrentDialog()
                }
            )
        }
        builder.create().show()
    }
}
