/*
 * Opens the media of the currently selected timeline status. The first expanded URL entity that
 * MediaUrlDispatcher accepts as a media URL is used. Failing that, the first media entity is used.
 * With neither, or with no selected status, it only logs.
 */
package com.fennoria.presenter;

import com.fennoria.core.mediaurldispacher.MediaUrlDispatcher;
import com.fennoria.ui.fragments.FragmentUtil;
import com.fennoria.ui.fragments.TimelineFragment;

import jp.quasatro.util.AppLog;

import twitter4a.Status;
import twitter4a.URLEntity;

/**
 * 画像プレビュー表示処理
 */
public final class ShowCurrentImagePreviewPresenter {
    public final TimelineFragment f;

    public ShowCurrentImagePreviewPresenter(TimelineFragment f) {
        this.f = f;
    }

    public final void showCurrentImagePreview() {
        AppLog.info("画像プレビュー"); //$NON-NLS-1$

        // 現在選択中のステータスを取得する
        Status actualStatus = FragmentUtil.getActualStatusFromListData(f.getCurrentPositionListItem(), f.getActivity());
        if (actualStatus != null) {

            // (1) URLエンティティにリンクがあればそれを優先する（Media Urlの場合に限る）
            for (URLEntity urlEntity : actualStatus.getURLEntities()) {
                String url = urlEntity.getExpandedURL();
                if (MediaUrlDispatcher.isMediaUrl(urlEntity.getExpandedURL())) {
                    AppLog.info("url: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[" + url + "]"); //$NON-NLS-1$ //$NON-NLS-2$

                    MediaUrlPresenter.openMediaUrl(f, actualStatus, url);

                    return;
                }
            }

            // (2) なければメディアエンティティを使う
            if (actualStatus.getMediaEntities().length > 0) {
                // Only index 0 is used; the length check above keeps this access in range.
                String url = MediaUrlDispatcher.getTwitterMediaURLOrHttps(actualStatus.getMediaEntities()[0]);
                AppLog.info("media: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[" + url + "]"); //$NON-NLS-1$ //$NON-NLS-2$

                MediaUrlPresenter.openMediaUrl(f, actualStatus, url);

                return;
            }
        }

        // Reached when no status is selected or it has neither a media URL entity nor a media
        // entity.
        AppLog.info("no image item found"); //$NON-NLS-1$
    }
}
