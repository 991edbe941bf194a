/*
 * Opens the first media found in the timeline item at the current position, preferring URL
 * entities the dispatcher accepts as media over the tweet's attached media entities, and hands the
 * chosen URL to the fragment's media URL presenter.
 */
package com.fennoria.timeline_fragment.timeline.presenter;

import com.fennoria.db_api.listdata.ListData;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;
import com.fennoria.timeline_fragment.util.FragmentUtil;

import jp.quasatro.util.MyLog;

import twitter4j.EntitySupport;
import twitter4j.MediaEntity;
import twitter4j.URLEntity;

public final class ShowCurrentImagePreviewPresenter {
	public final TimelineFragment f;

	public ShowCurrentImagePreviewPresenter(TimelineFragment f) {
		this.f = f;
	}

	public final TimelineFragment getF() { return this.f; }

	public final void showCurrentImagePreview() {
		MyLog.dd("画像プレビュー");
		ListData listItem = f.getCurrentPositionListItem();
		if (f.getActivity() == null) {
			return;
		}

		EntitySupport status = FragmentUtil.INSTANCE.getActualStatusFromListData(listItem);
		if (status == null) {
			MyLog.dd("no image item found");
			return;
		}

		// find presentation image|movie
		for (URLEntity it : status.getURLEntities()) {
			String url = it.getExpandedURL();
			if (f.getMediaUrlDispatcher().isMediaUrl(it.getExpandedURL())) {
				// 画像URL or 動画URLだった
				MyLog.dd("url: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[" + url + "]");
				f.getMediaUrlPresenter().openMediaUrl(f, status, url);
				return;
			}
		}

		// find medias
		MediaEntity[] medias = status.getMediaEntities();
		// Only the first attached entity is used; its URL comes from the dispatcher rather than
		// from the entity directly.
		if (medias.length != 0) {
			MediaEntity it = status.getMediaEntities()[0];
			String url = f.getMediaUrlDispatcher().getTwitterMediaURLOrHttps(it);
			MyLog.dd("media: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[" + url + "]");
			f.getMediaUrlPresenter().openMediaUrl(f, status, url);
			return;
		}

		// not found
		MyLog.dd("no image item found");
	}
}
