/*
 * Builds and shows the long-press menus for media in a Bluesky feed post: one for the image at a
 * given index and one for the post's video. Each tapped item runs its action and then closes the
 * current dialog through the pager fragment. Preview goes through a
 * MediaUrlPresenterBlueskyWrapper that wraps the fragment's mediaUrlPresenter. Download and
 * thumbnail-setting items are added only when the fragment is a BsTimelineFragment. Each settings
 * dialog calls updateAllTabs when it finishes, so every tab redraws with the new layout or size.
 */
package com.fennoria.pf_bsky.timeline.presenter

import com.fennoria.config_api.ConfigProvider
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_bsky.BsRenderMediaUtil
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_bsky.MediaUrlPresenterBlueskyWrapper
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.public_resource.R as PublicResourceIds

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

class ShowBsMediaUrlSubMenuPresenter(private val pagerFragment: PagerFragmentImpl) : KoinComponent {
    /**
     * Koin resolves this lazily through by inject(), so the lookup happens the first time a
     * thumbnail-setting item is tapped.
     */
    private val configProvider: ConfigProvider by inject()
    private val logger = pagerFragment.logger

    fun show(status: FeedDefsFeedViewPost, position: Int) {
        // When no entities can be collected, the method returns before any dialog is built.
        val mediaEntities = BsRenderMediaUtil.collectRenderMediaEntities(status)
        if (mediaEntities == null) {
            logger.ee("mediaEntities is null")
            return
        }
        // position must be a valid index into the collected list, e.g. 1 for the second image of a
        // two-image post.
        val entity = mediaEntities[position]
        val url: String = entity.url
        logger.dd { "url[$url]" }
        // A fragment with no activity gets no dialog, because the builder needs an activity.
        val activity = pagerFragment.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(PublicResourceIds.string.image_menu)

        with(builder) {
            addMenu(MenuIcon(TPIcons.previewImage), PublicResourceIds.string.media_menu_preview) {
                val mediaUrlPresenterBlueskyWrapper = MediaUrlPresenterBlueskyWrapper(pagerFragment.mediaUrlPresenter)
                // The wrapper gets the tapped url together with the whole entity list and the
                // post.
                mediaUrlPresenterBlueskyWrapper.openMediaForBluesky(activity, pagerFragment, url, mediaEntities, status)
                pagerFragment.safeCloseCurrentDialog()
            }
            addMenuByAction(MenuActionType.OpenBrowser) {
                // return@addMenuByAction leaves only this click handler, so when fennoRiaActivity
                // is null nothing opens and the dialog stays up.
                val tpa = pagerFragment.fennoRiaActivity ?: return@addMenuByAction
                tpa.openExternalBrowser(url)
                pagerFragment.safeCloseCurrentDialog()
            }
            // The is-check smart-casts the private val, which lets BsTimelineFragment-only calls
            // such as saveImageWithCheck compile here; other fragment types get just the preview
            // and browser items.
            if (pagerFragment is BsTimelineFragment) {
                addMenuByAction(MenuActionType.Download) {
                    pagerFragment.saveImageWithCheck(entity, status, position)
                    pagerFragment.safeCloseCurrentDialog()
                }
                addMenuByAction(MenuActionType.ConfigThumbnailLayout) {
                    // The current dialog is closed right after the settings dialog is requested,
                    // so the tab refresh comes later, from the settings callback.
                    configProvider.showThumbnailLayoutConfigDialog(activity) {
                        pagerFragment.pagerFragmentViewModel.updateAllTabs()
                    }
                    pagerFragment.safeCloseCurrentDialog()
                }
                // The size item depends on the image count: a one-image post gets
                // ChangeSingleThumbSize, while a three-image post gets ChangeMultiThumbSize.
                if (mediaEntities.size == 1) {
                    addMenuByAction(MenuActionType.ChangeSingleThumbSize) {
                        configProvider.showSingleThumbnailSizeConfigDialog(activity) {
                            pagerFragment.pagerFragmentViewModel.updateAllTabs()
                        }
                        pagerFragment.safeCloseCurrentDialog()
                    }
                } else {
                    addMenuByAction(MenuActionType.ChangeMultiThumbSize) {
                        configProvider.showMultiThumbnailSizeConfigDialog(activity) {
                            pagerFragment.pagerFragmentViewModel.updateAllTabs()
                        }
                        pagerFragment.safeCloseCurrentDialog()
                    }
                }
            }
        }
        builder.create().show()
    }

    fun showVideoSubMenu(status: FeedDefsFeedViewPost) {
        val videoView = BsRenderMediaUtil.collectVideoView(status)
        // The video's playlist URL is used for the browser and download items; without a video
        // view or playlist, no menu is shown.
        val url = videoView?.playlist ?: return
        logger.dd { "url[$url]" }
        val activity = pagerFragment.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(PublicResourceIds.string.video_menu)

        with(builder) {
            addMenu(MenuIcon(TPIcons.previewVideo), PublicResourceIds.string.media_menu_preview) {
                val mediaUrlPresenterBlueskyWrapper = MediaUrlPresenterBlueskyWrapper(pagerFragment.mediaUrlPresenter)
                mediaUrlPresenterBlueskyWrapper.openVideoForBluesky(activity, pagerFragment, status)
                pagerFragment.safeCloseCurrentDialog()
            }
            addMenuByAction(MenuActionType.OpenBrowser) {
                val tpa = pagerFragment.fennoRiaActivity ?: return@addMenuByAction
                tpa.openExternalBrowser(url)
                pagerFragment.safeCloseCurrentDialog()
            }
            if (pagerFragment is BsTimelineFragment) {
                addMenuByAction(MenuActionType.Download) {
                    // The download is handed the playlist URL, not a per-item entity.
                    pagerFragment.saveVideoWithCheck(status, url)
                    pagerFragment.safeCloseCurrentDialog()
                }
                addMenuByAction(MenuActionType.ConfigThumbnailLayout) {
                    configProvider.showThumbnailLayoutConfigDialog(activity) {
                        pagerFragment.pagerFragmentViewModel.updateAllTabs()
                    }
                    pagerFragment.safeCloseCurrentDialog()
                }
                // Video posts always get the single-thumbnail size setting, never the multi one.
                addMenuByAction(MenuActionType.ChangeSingleThumbSize) {
                    configProvider.showSingleThumbnailSizeConfigDialog(activity) {
                        pagerFragment.pagerFragmentViewModel.updateAllTabs()
                    }
                    pagerFragment.safeCloseCurrentDialog()
                }
            }
        }
        builder.create().show()
    }
}
