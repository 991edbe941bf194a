/*
 * Shows a dialog titled with the hashtag and four actions on it: search, compose a tweet,
 * remember, and mute. Each action is a local class that captures the tag, does its work when
 * tapped, then closes the fragment's current dialog through safeCloseCurrentDialog. The dialog
 * builder comes from the activity's icon provider, so a detached fragment shows no menu.
 */
package com.fennoria.timeline_fragment.timeline.presenter;

import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import c.b.a.a.a.a_2;
import c.b.a.a.a.e_2;

import com.fennoria.common.util.PrefUtil;
import com.fennoria.core.ui.fragments.MyFragment;
import com.fennoria.domain.FuncColor;
import com.fennoria.domain.RecentHashtags;
import com.fennoria.icon_api.IconAlertDialogBuilder;
import com.fennoria.icon_api.di.IconProviderExtKt;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.timeline.usecase.ComposeTweetUseCase;
import com.fennoria.timeline_fragment.timeline.usecase.MuteHashtagUseCase;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ShowHashtagSubActionMenuPresenter {
	public final MyFragment f;

	public ShowHashtagSubActionMenuPresenter(MyFragment f) {
		this.f = f;
	}

	public final void showHashtagMenu(String hashtag) {
		FragmentActivity activity = f.getActivity();
		if (activity == null) {
			return;
		}

		// ハッシュタグメニュー
		IconAlertDialogBuilder builder = IconProviderExtKt.asIconProvider(activity).createIconAlertDialogBuilder(activity);
		builder.setTitle("#" + hashtag);

		class HashtagSearchAction implements Function0<Unit> {
			private final String hashtag;

			HashtagSearchAction(String hashtag) {
				this.hashtag = hashtag;
			}

			@Override
			public Unit invoke() {
				// Reuses the search presenter, so searching also adds the tag to the recent
				// hashtags.
				ShowHashtagSearchActivityPresenter presenter = new ShowHashtagSearchActivityPresenter(f);
				presenter.showHashtagSearchActivity(hashtag);
				f.safeCloseCurrentDialog();
				return Unit.INSTANCE;
			}
		}
		builder.addMenu(R.string.hashtag_menu_search, a_2.SEARCH, FuncColor.INSTANCE.getView(), new HashtagSearchAction(hashtag));

		class ComposeHashtagAction implements Function0<Unit> {
			private final String hashtag;
			
			ComposeHashtagAction(String hashtag) {
				this.hashtag = hashtag;
			}
			
			@Override
			public Unit invoke() {
				ComposeTweetUseCase composeUseCase = new ComposeTweetUseCase(f);
				// The draft text starts with a space, so for 'news' it is ' #news'.
				composeUseCase.composeTweet(" #" + hashtag);
				f.safeCloseCurrentDialog();
				return Unit.INSTANCE;
			}
		}
		builder.addMenu(R.string.hashtag_menu_tweet, e_2.HASH, FuncColor.INSTANCE.getTwitterAction(), new ComposeHashtagAction(hashtag));

		class RememberHashtagAction implements Function0<Unit> {
			private final String hashtag;
			private final FragmentActivity activity;

			RememberHashtagAction(FragmentActivity activity, String hashtag) {
				this.activity = activity;
				this.hashtag = hashtag;
			}

			@Override
			public Unit invoke() {
				// ハッシュタグを記憶する
				SharedPreferences sp = PrefUtil.getSharedPreferences(this.activity);
				RecentHashtags.add(sp, hashtag);

				// トーストで知らせる
				Toast.makeText(this.activity, R.string.hashtag_remembered, Toast.LENGTH_SHORT).show();

				f.safeCloseCurrentDialog();
				return Unit.INSTANCE;
			}
		}
		builder.addMenu(R.string.hashtag_menu_remember, e_2.PIN, FuncColor.INSTANCE.getConfig(), new RememberHashtagAction(activity, hashtag));

		class MuteHashtagAction implements Function0<Unit> {
			private final String hashtag;

			MuteHashtagAction(String hashtag) {
				this.hashtag = hashtag;
			}

			@Override
			public Unit invoke() {
				// Muting passes the tag with its '#', unlike the recent-hashtag store, which keeps
				// it bare.
				new MuteHashtagUseCase(f).confirmHashtagMute(("#" + hashtag));
				f.safeCloseCurrentDialog();
				return Unit.INSTANCE;
			}
		}
		builder.addMenu(R.string.hashtag_menu_mute, a_2.MUTE, FuncColor.INSTANCE.getTwitterActionDelete(), new MuteHashtagAction(hashtag));

		builder.create().show();
	}
}
