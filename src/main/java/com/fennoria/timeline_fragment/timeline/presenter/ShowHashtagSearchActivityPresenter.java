/*
 * Opens the search screen for a hashtag under the fragment's pane account, then records the tag in
 * the recent-hashtags store kept in shared preferences.
 */
package com.fennoria.timeline_fragment.timeline.presenter;

import android.content.Intent;
import android.content.SharedPreferences;

import com.fennoria.common.util.PrefUtil;
import com.fennoria.core.bridge.CoreBridge;
import com.fennoria.core.ui.fragments.MyFragment;
import com.fennoria.domain.RecentHashtags;
import com.fennoria.domain.FennoRiaType;

public final class ShowHashtagSearchActivityPresenter {
	public final MyFragment f;

	public ShowHashtagSearchActivityPresenter(MyFragment f) {
		this.f = f;
	}

	public final MyFragment getF() { return this.f; }

	public final void showHashtagSearchActivity(String hashtag) {
		Intent intent = CoreBridge.createFennoRiaIntent(this.f.getActivity(), FennoRiaType.SEARCH, this.f.getPaneAccountId());

		// "#hashtag"で指定すること
		intent.putExtra("TARGET_DATA", "#" + hashtag);
		this.f.startActivity(intent);

		// 最近検索した項目に記録する
		SharedPreferences sp = PrefUtil.getSharedPreferences(f.getActivity());
		// The stored tag has no '#': 'news' is searched as '#news' but saved as 'news'.
		RecentHashtags.add(sp, hashtag);
	}
}
