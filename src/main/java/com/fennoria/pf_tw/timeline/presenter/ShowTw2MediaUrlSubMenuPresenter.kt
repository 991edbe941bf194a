/*
 * Shows the image or video sub-menu for one media URL of a tweet. The URL's position among the
 * tweet's rendered media entities picks what the preview opens. Whether a render video entity
 * exists for the URL decides the title, the preview icon and which address the browser item opens.
 * Both items close the fragment's current dialog after acting, unless the browser item returns
 * early.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.icon_api.MenuIcon
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TweetWrap
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_tw.R
import com.fennoria.core_tw.mediaurldispatcher.getRenderMediaEntitiesFromTweet
import com.fennoria.core_tw.mediaurldispatcher.getRenderVideoEntity
import com.fennoria.pf_tw.MediaUrlPresenterTwitterWrapper
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent

class ShowTw2MediaUrlSubMenuPresenter(private val f: PagerFragmentImpl) : KoinComponent {
    private val logger: MyLogger = f.logger

    fun show(tweetWrap: TweetWrap, mediaUrl: String) {
        logger.dd("url[$mediaUrl]")

        val activity = f.activity ?: return

        val builder = createIconAlertDialogBuilderFromIconProvider(activity)

        val renderMediaEntities = f.mediaUrlDispatcher.getRenderMediaEntitiesFromTweet(tweetWrap)
        // This is -1 when mediaUrl is not among the rendered entities, and it is passed to
        // openMediaForTweetWrap unchanged.
        val index = renderMediaEntities.indexOfFirst { it.url == mediaUrl }
        // If medias is null, a null array is passed on.
        val renderVideoEntity = f.mediaUrlDispatcher.getRenderVideoEntity(mediaUrl, null, tweetWrap.medias?.toTypedArray())
        val isVideo = renderVideoEntity != null

        builder.setTitle(if (isVideo) R.string.video_menu else R.string.image_menu)
        // プレビュー
        builder.addMenu(
            MenuIcon(if (isVideo) TPIcons.previewVideo else TPIcons.previewImage),
            R.string.media_menu_preview
        ) {
            // requireActivity() is called at tap time and throws if the fragment has lost its
            // activity by then.
            MediaUrlPresenterTwitterWrapper(f.mediaUrlPresenter).openMediaForTweetWrap(
                f.requireActivity(),
                f,
                tweetWrap,
                index
            )
            f.safeCloseCurrentDialog()
        }
        // ブラウザで開く
        builder.addMenu(MenuIcon(TPIcons.shareWithBrowser), R.string.browser_open_browser_button) {
            // Returning here skips safeCloseCurrentDialog, and so does a missing best-bitrate URL
            // below.
            val fennoRiaActivity = f.fennoRiaActivity ?: return@addMenu
            if (isVideo) { // 動画の場合は最大品質のURLにする
                logger.dd("mediaUrl[$mediaUrl], ee[$renderVideoEntity], entitySupport.mediaEntities[${tweetWrap.medias?.joinToString(",")}]")
                // For a video, the URL of maxBitrateVariant is opened instead of mediaUrl; if that
                // URL is null, nothing opens.
                fennoRiaActivity.openExternalBrowser(renderVideoEntity?.maxBitrateVariant?.url ?: return@addMenu)
            } else {
                fennoRiaActivity.openExternalBrowser(mediaUrl)
            }
            f.safeCloseCurrentDialog()
        }
        // ダイアログ表示
        builder.create().show()
    }
}
