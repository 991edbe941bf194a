/*
 * Shows a dialog titled with the user's screen name offering two actions, block and report spam.
 * Each menu item holds the user and, when tapped, creates a fresh use case on the fragment and
 * calls its confirm method.
 */
package com.fennoria.timeline_fragment.timeline.presenter;

import androidx.fragment.app.FragmentActivity;

import c.b.a.a.a.a_2;

import com.fennoria.domain.FuncColor;
import com.fennoria.icon_api.IconAlertDialogBuilder;
import com.fennoria.timeline_fragment.MyFragmentImpl;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.timeline.usecase.BlockUserUseCase;
import com.fennoria.timeline_fragment.timeline.usecase.ReportSpamUseCase;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import twitter4j.User;

public final class ShowBlockSpamMenuPresenter {
	public final MyFragmentImpl f;

	public ShowBlockSpamMenuPresenter(MyFragmentImpl f) {
		this.f = f;
	}

	/**
	 * ユーザブロック/スパム通報メニュー表示
	 */
	public final void showUserBlockSpamMenu(User user) {
		// No user or a detached fragment means no menu is shown.
		if (user == null) {
			return;
		}

		FragmentActivity activity = f.getActivity();
		if (activity == null) {
			return;
		}

		final String screenName = user.getScreenName();
		IconAlertDialogBuilder builder = f.getIconProvider().createIconAlertDialogBuilder(activity);
		builder.setTitle("@" + screenName);

		// The local class keeps its own reference to the user and builds the use case only on tap,
		// not when the menu is built.
		class BlockUserActionImpl implements Function0<Unit> {
			private final User user;

			BlockUserActionImpl(User user) {
				this.user = user;
			}

			@Override
			public Unit invoke() {
				new BlockUserUseCase(f).confirmBlockUser(user);
				return Unit.INSTANCE;
			}
		}
		builder.addMenu(R.string.menu_block, a_2.BLOCK, FuncColor.INSTANCE.getTwitterActionDelete(),
				new BlockUserActionImpl(user));

		class ReportSpamAction implements Function0<Unit> {
			private final User user;

			ReportSpamAction(User user) {
				this.user = user;
			}

			@Override
			public Unit invoke() {
				new ReportSpamUseCase(f).confirmReportSpam(user);
				return Unit.INSTANCE;
			}
		}
		// Both items use the same delete-action colour.
		builder.addMenu(R.string.menu_spam, a_2.WARNING, FuncColor.INSTANCE.getTwitterActionDelete(),
				new ReportSpamAction(user));

		builder.create().show();
	}
}
