/*
 * Builds and shows the long-press menu for a link preview card in a Mastodon timeline. When the
 * card has an image, the menu gets an image preview entry and a thumbnail-size entry. It always
 * gets an entry that opens the URL in an external browser, and that entry's right icon opens a
 * further URL submenu. The shown dialog is handed to the MstTimelineFragment through
 * setCurrentDialog, and the entries close it with safeCloseCurrentDialog.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.icon_api.MenuIcon
import android.annotation.SuppressLint
import com.fennoria.config_api.ConfigProvider
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import com.fennoria.pf_fediverse.R
import com.fennoria.shared_api.ImageViewerMediaParam
import jp.quasatro.util.MyLog
import mastodon4j.api.entity.PreviewCard
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ShowMstLinkAreaLongClickMenuPresenter(
    val f: MstTimelineFragment,
) : KoinComponent {
    /**
     * Koin's inject() is lazy, so the provider is resolved only when the thumbnail-size entry
     * first uses it.
     */
    private val configProvider: ConfigProvider by inject()

    /**
     * The suppression covers the notifyDataSetChanged call in the thumbnail-size callback, which
     * redraws every row rather than specific items.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun show(
        card: PreviewCard,
        url: String,
    ) {
        MyLog.dd("URLのサブメニュー表示[$url]")

        // No menu is shown unless the fragment is attached to a FennoRiaActivity.
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        val builder = fennoRiaActivity.createIconAlertDialogBuilderFromIconProvider()
        // A card with an empty title leaves the dialog title unset.
        if (card.title.isNotEmpty()) {
            builder.setTitle(card.title)
        }

        // With a null image, both image entries are skipped and the menu holds only the URL entry.
        card.image?.also { imageUrl ->
            // プレビュー
            builder.addMenu(MenuIcon(TPIcons.previewImage), R.string.image_menu_preview) {
                fennoRiaActivity.startActivity(
                    fennoRiaActivity.activityProvider.createImageViewerActivityIntent(
                        fennoRiaActivity,
                        ImageViewerMediaParam(imageUrl, url)
                    )
                )
            }
            // リンクサムネイルサイズ切替
            builder.addMenu(MenuIcon(com.atermenji.android.iconicdroid.icon.EntypoIcon.PICTURE, TPColor.COLOR_BLUE), R.string.config_change_link_area_thumbnail_size) {
                // This callback refreshes the adapter after the size dialog, so rows render with
                // the new setting; a null adapter is skipped.
                configProvider.showLinkAreaThumbnailSizeConfigDialog(fennoRiaActivity) {
                    f.mAdapter?.notifyDataSetChanged()
                }
                // This runs right after the config dialog is opened, without waiting for its
                // callback.
                f.safeCloseCurrentDialog()
            }
        }

        // The URL string itself is the label of this entry.
        builder.addMenu(MenuIcon(TPIcons.viewUrl), url) {
            // ブラウザで開く
            fennoRiaActivity.openExternalBrowser(url)
            f.safeCloseCurrentDialog()
        }
            .setRightIcon {
                // URL文字列の右クリックサブメニュー (リンク文字列を長押し→▶をクリック)
                fennoRiaActivity.mainUseCaseProvider.showUrlSubMenu(fennoRiaActivity, url) {
                    f.safeCloseCurrentDialog()
                }
            }
            .setFaviconBaseUrl(url)

        // show() returns the dialog, which is stored here so the safeCloseCurrentDialog calls in
        // the entries above can dismiss it.
        f.setCurrentDialog(builder.show())
    }
}
