/*
 * Builds and shows the long-press menu for a tweet's link area. When the link's complementary data
 * has an image, the menu gets an image-preview entry and a thumbnail-size entry. It always gets an
 * entry that opens the URL in the browser, whose right icon opens the URL sub menu, and in debug
 * mode an entry that redraws the row. The dialog is registered with the fragment through
 * setCurrentDialog, and the entries close it with safeCloseCurrentDialog. forceRenderItem clears
 * the link's retry entry in AppCache and asks the view model to redraw the row.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.icon_api.MenuIcon
import android.annotation.SuppressLint
import com.fennoria.config_api.ConfigProvider
import com.fennoria.core.AppCache
import com.fennoria.core_tw.util.LinkAreaDelegate
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_tw.R
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.Status
import com.atermenji.android.iconicdroid.icon.EntypoIcon

class ShowTwLinkAreaLongClickMenuPresenter(private val f: LegacyTimelineFragment) : KoinComponent {

    private val configProvider: ConfigProvider by inject()

    /**
     * rowStatus identifies the list row for the debug redraw, status supplies the link data, and
     * position appears only in the debug label.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun show(rowStatus: Status, status: Status, url: String, position: Int) {
        MyLog.dd("URLのサブメニュー表示[$url]")
        // Without an attached activity, no menu is shown.
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        val builder = fennoRiaActivity.createIconAlertDialogBuilderFromIconProvider()
        // The link data comes from status, which can differ from rowStatus. When it has no title,
        // the dialog has no title.
        val linkComplementaryData = LinkAreaDelegate.getFirstLinkComplementaryData(status)
        if (linkComplementaryData?.title != null) {
            builder.setTitle(linkComplementaryData.title)
        }

        // The image URL checked here is the one handed to the image viewer, together with the link
        // URL.
        if (linkComplementaryData?.imageUrl != null) {
            // preview menu
            builder.addMenu(
                MenuIcon(TPIcons.previewImage),
                R.string.image_menu_preview,
                onClick = {
                    val intent = fennoRiaActivity.activityProvider.createImageViewerActivityIntent(
                            fennoRiaActivity,
                                ImageViewerMediaParam(linkComplementaryData.imageUrl!!, url),
                    )
                    fennoRiaActivity.startActivity(intent)
                    f.safeCloseCurrentDialog()
                }
            )

            // リンク領域のサムネイルサイズ変更 menu
            builder.addMenu(
                MenuIcon(EntypoIcon.PICTURE, TPColor.COLOR_BLUE),
                R.string.config_change_link_area_thumbnail_size,
                onClick = {
                    configProvider.showLinkAreaThumbnailSizeConfigDialog(fennoRiaActivity) {
                        // After the size setting changes, every row is rebound so the new
                        // thumbnail size shows.
                        f.mAdapter?.notifyDataSetChanged()
                    }
                    f.safeCloseCurrentDialog()
                }
            )
        }

        // URL menu (tap: open in browser, right icon: Url sub menu)
        builder.addMenu(MenuIcon(TPIcons.viewUrl), url, onClick = {
            fennoRiaActivity.openExternalBrowser(url)
            f.safeCloseCurrentDialog()
        })
            .setRightIcon(onClick = {
                fennoRiaActivity.mainUseCaseProvider.showUrlSubMenu(fennoRiaActivity, url) {
                    // The sub menu's callback also closes this menu.
                    f.safeCloseCurrentDialog()
                }
            })
            .setFaviconBaseUrl(url)

        // デバッグモードならさらにメニューを追加
        if (TkConfig.debugMode) {
            // この行の再描画 menu
            val complementedStateFlag = (linkComplementaryData != null)
            // The debug label shows the position, 1 or 0 for whether link data exists, and the
            // lengths of the image URL and title. A missing value prints as null.
            val complementedImageUrlLength = linkComplementaryData?.imageUrl?.length
            val complementedTitleLength = linkComplementaryData?.title?.length
            builder.addMenu(
                MenuIcon(TPIcons.reload),
                position.toString() + ": " + "この行の再描画: " +
                        "stat[" + ((if (complementedStateFlag) 1 else 0)) + "], " +
                        "url[" + complementedImageUrlLength + "], title[" + complementedTitleLength + "]",
                onClick = {
                    forceRenderItem(f, rowStatus)
                }
            )
        }

        // The dialog is registered after show so that every entry's safeCloseCurrentDialog can
        // find it.
        val dialog = builder.create()
        dialog.show()
        f.setCurrentDialog(dialog)
    }

    /**
     * Finds the row again by status id in mStatusList instead of trusting the position passed to
     * show.
     */
    private fun forceRenderItem(fragment: LegacyTimelineFragment, status: Status) {
        // 対象ステータスの位置を取得
        val position = fragment.viewModel.mStatusList.indexOfFirst { it.idAsLong == status.id }

        // 対象ステータスのチェック
        if (position == -1) {
            // If the status is no longer in the list, only a message is shown.
            fragment.pagerFragmentViewModel.showSnackbarOrToast("インデックス不明[${status.id}]")
            return
        }

        // キャッシュ削除
        val urlString = LinkAreaDelegate.getFirstLinkUrl(status.getRetweetedStatusOrStatus())
        // The retry entry is keyed by the first link URL of the retweeted status, or of the status
        // itself. If there is no URL, nothing is removed and the row is still redrawn.
        if (urlString != null) {
            AppCache.sLinkComplementRetryInfoMap.remove(urlString)
        }

        // 再表示
        fragment.viewModel.notifyListDataChanged(position)
        // The message reports the index that was redrawn.
        fragment.pagerFragmentViewModel.showSnackbarOrToast("再描画しました[$position]")

    }

}
