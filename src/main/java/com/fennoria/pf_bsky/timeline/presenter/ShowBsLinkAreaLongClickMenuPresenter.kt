/*
 * Builds and shows a long-press menu for a link card embedded in a Bluesky post. The dialog shows
 * the card title only when it is not empty, an image preview entry only when a thumbnail exists,
 * and a URL entry that opens the browser. That entry's right icon opens the URL sub menu. The
 * created dialog is registered as the fragment's current dialog, so the URL actions can close it
 * with safeCloseCurrentDialog.
 */
package com.fennoria.pf_bsky.timeline.presenter

import android.annotation.SuppressLint
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.shared_api.ImageViewerMediaParam
import org.koin.core.component.KoinComponent
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalViewExternal

class ShowBsLinkAreaLongClickMenuPresenter(
    private val f: BsTimelineFragment,
) : KoinComponent {
    val logger = f.logger

    @SuppressLint("NotifyDataSetChanged")
    fun show(external: EmbedExternalViewExternal) {
        logger.dd { "URLのサブメニュー表示[$external]" }
        // Without an activity no menu can be built, so nothing is shown.
        val activity = f.fennoRiaActivity ?: return

        // メニュー作成
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        // タイトル
        val title = external.title
        if (title.isNotEmpty()) {
            builder.setTitle(title)
        }
        val thumb = external.thumb
        if (thumb != null) {
            builder.addMenuByAction(MenuActionType.PreviewImage) {
                activity.startActivity(activity.activityProvider.createImageViewerActivityIntent(activity, ImageViewerMediaParam(thumb)))
            }
        }
        val url = external.uri
        builder
            .addMenu(MenuIcon(TPIcons.viewUrl), url) {
                activity.openExternalBrowser(url)
                f.safeCloseCurrentDialog()
            }.setRightIcon {
                // Passes a callback that closes this link menu as well.
                activity.mainUseCaseProvider.showUrlSubMenu(
                    activity,
                    url) { f.safeCloseCurrentDialog() }
            }.setFaviconBaseUrl(url)

        val dialog = builder.create()
        dialog.show()
        // Registered right after show() so that the URL entries' safeCloseCurrentDialog calls have
        // this dialog to close.
        f.fragmentDelegate.setCurrentDialog(dialog)
    }
}
