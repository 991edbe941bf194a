/*
 * Builds and shows an icon dialog for one media URL, with preview, browser and save actions.
 * Whether the URL matches an animated GIF or video entity decides the title, the preview icon and
 * which URL the browser gets. Each action closes the dialog through safeCloseCurrentDialog.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import c.b.a.a.a.IconType
import com.fennoria.domain.FuncColor
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.EntitySupport

class ShowMediaUrlSubMenuPresenter(val mFragment: TimelineFragment) {
    fun show(
        entitySupport: EntitySupport,
        mediaUrl: String
    ) {
        MyLog.dd("url[$mediaUrl]")

        // Without an attached activity no dialog is built.
        val activity = mFragment.activity ?: return

        val dialogBuilder = mFragment
            .iconProvider
            .createIconAlertDialogBuilder(activity)

        val mediaEntity = mFragment
            .mediaUrlDispatcher
            .getMediaEntityIfAnimatedGifOrVideo(mediaUrl, entitySupport.mediaEntities)
        // Video mode only when the dispatcher finds a GIF or video entity for this URL among
        // entitySupport.mediaEntities.
        val isVideoType = mediaEntity != null

        dialogBuilder.setTitle(if (isVideoType) R.string.video_menu else R.string.image_menu)

        // 画像/動画表示
        dialogBuilder.addMenu(
            R.string.image_menu_preview,
            if (isVideoType) IconType.VIDEO else IconType.PICTURE,
            FuncColor.view
        ) {
            mFragment.mediaUrlPresenter.openMediaUrl(mFragment, entitySupport, mediaUrl)

            // このサブメニュー画面を閉じる
            mFragment.safeCloseCurrentDialog()
        }

        // 外部ブラウザで開く
        dialogBuilder.addMenu(R.string.browser_open_browser_button, IconType.GLOBE, FuncColor.share) {
            // Without fennoRiaActivity nothing opens and the dialog stays up.
            mFragment.fennoRiaActivity?.let {
                // Videos open the entity's expandedURL; images open the media URL itself.
                it.openExternalBrowser(if (isVideoType) mediaEntity?.expandedURL else mediaUrl)

                // このサブメニュー画面を閉じる
                mFragment.safeCloseCurrentDialog()
            }
        }

        // 保存
        dialogBuilder.addMenu(R.string.image_menu_save, IconType.DOWNLOAD) {
            // The check-and-save flow lives in the fragment, and the dialog closes right after it
            // is started.
            mFragment.saveImageOrVideoWithCheck(mediaUrl, entitySupport)

            // このサブメニュー画面を閉じる
            mFragment.safeCloseCurrentDialog()
        }

        // 表示
        dialogBuilder.create().show()
    }
}
