/*
 * Shows the long-press menu for a tweet's link area. The tweet's first link URL entity supplies an
 * optional title. When that entity has images, it also adds two items: an image preview built from
 * its first image plus the link URL, and a thumbnail-size setting that refreshes the row at the
 * given position. An item labeled with the URL itself is always added. Tapping it opens the
 * browser, while its right icon opens the URL sub-menu, and both paths close the fragment's
 * current dialog.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.icon_api.MenuIcon
import android.annotation.SuppressLint
import com.fennoria.config_api.ConfigProvider
import com.fennoria.core_tw.util.LinkAreaDelegate
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TweetWrap
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_tw.R
import com.fennoria.shared_api.ImageViewerMediaParam
import jp.quasatro.util.MyLog
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import com.atermenji.android.iconicdroid.icon.EntypoIcon

class ShowTw2LinkAreaLongClickMenuPresenter(private val f: PagerFragmentImpl) : KoinComponent {
    /**
     * Resolved lazily through Koin on first use, which happens only inside the thumbnail-size
     * item's click handler.
     */
    private val configProvider: ConfigProvider by inject()

    @SuppressLint("NotifyDataSetChanged")
    fun show(
        tweetWrap: TweetWrap,
        url: String,
        position: Int,
    ) {
        MyLog.dd("URLのサブメニュー表示[$url]")
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(fennoRiaActivity)

        // URLのタイトルがある場合
        val entity = LinkAreaDelegate.getFirstLinkUrlEntity(tweetWrap.tweet)
        if (entity?.title != null) {
            // The !! depends on the null check above; title is read twice, so both reads must
            // agree.
            builder.setTitle(entity.title!!)
        }
        val first = entity?.images?.firstOrNull()
        if (first != null) {
            // 画像プレビュー
            builder.addMenu(MenuIcon(TPIcons.previewImage), R.string.image_menu_preview) {
                val intent = fennoRiaActivity.activityProvider.createImageViewerActivityIntent(
                    fennoRiaActivity,
                    ImageViewerMediaParam(first.url, url)
                )
                fennoRiaActivity.startActivity(intent)
            }
            // サムネイル画像サイズを変更
            builder.addMenu(MenuIcon(EntypoIcon.PICTURE, TPColor.COLOR_BLUE), R.string.config_change_link_area_thumbnail_size) {
                // 画像サイズダイアログ表示
                configProvider.showLinkAreaThumbnailSizeConfigDialog(fennoRiaActivity) {
                    // 該当行を更新する
                    (f as? TimelineFragmentInterface)?.notifyItemChangedDirect(position)
                }
                // Runs right after the size dialog is opened, not when its callback fires.
                f.safeCloseCurrentDialog()
            }
        }

        // URLを開く
        builder.addMenu(MenuIcon(TPIcons.viewUrl), url) {
            fennoRiaActivity.openExternalBrowser(url)
            f.safeCloseCurrentDialog()
        }.setRightIcon(onClick = {
            fennoRiaActivity.mainUseCaseProvider.showUrlSubMenu(fennoRiaActivity, url) {
                f.safeCloseCurrentDialog()
            }
        }).setFaviconBaseUrl(url)

        // ダイアログ表示
        builder.create().show()
    }
}
