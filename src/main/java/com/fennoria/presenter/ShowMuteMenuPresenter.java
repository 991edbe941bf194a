/*
 * Shows a dialog of what can be muted for one status, namely its author, its client app and each
 * of its hashtags, and passes the picked target to the matching mute use case, which asks for
 * confirmation.
 */
package com.fennoria.presenter;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.iconfont.lib.fonts.icons.BasicIcon;
import com.iconfont.lib.fonts.icons.SymbolIcon;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.usecase.MuteAppUseCase;
import com.fennoria.usecase.MuteHashtagUseCase;
import com.fennoria.usecase.MuteUserUseCase;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;

import jp.quasatro.ui.DialogHelper;

import twitter4a.HashtagEntity;
import twitter4a.Status;

public class ShowMuteMenuPresenter {
    private final TimelineFragment timelineFragment;

    public ShowMuteMenuPresenter(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    public void showMuteMenu(final Status status) {
		// 3項目（ユーザ、アプリ、ハッシュタグ）からどれをミュート対象として選択するダイアログ
		final FragmentActivity activity = timelineFragment.getActivity();
		final DialogHelper.Builder dialogBuilder = new DialogHelper.Builder(activity);

        dialogBuilder.setTitle("Mute Target");
		// Item order fixes the click index: 0 is the user, 1 is the app, then one entry per
		// hashtag in entity order.
		final ArrayList items = new ArrayList<>();

		final String screenName = status.getUser().getScreenName();
		items.add(IconUtil.createIconItem(activity, "user:@" + screenName,
				BasicIcon.USER, FuncColor.twitterActionDelete));

		// The displayed app name is derived from the status's raw source, and the same derived
		// name is the one passed to the app mute.
		final String source = TPUtil.getSourceName(status.getSource());
		items.add(IconUtil.createIconItem(activity, "app:" + source,
				BasicIcon.COG, FuncColor.twitterActionDelete));

		// A status with no hashtags yields a dialog of just the two fixed items.
		for (HashtagEntity ht : status.getHashtagEntities()) {
			items.add(IconUtil.createIconItem(activity,
					"#" + ht.getText(),
					SymbolIcon.HASH, FuncColor.twitterActionDelete));
		}

		dialogBuilder.setAdapter(IconAlertDialogUtil.createAdapter(activity, items),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes the items list above; with hashtags #a and #b, which 3
						// gives 3 - 2 = 1, the second entity, #b.
						switch (which) {
							case /* Mute by screen name      */ 0:
								(new MuteUserUseCase(timelineFragment)).confirmUserMute(screenName);
								break;
							case /* Mute by Source          */ 1:
								(new MuteAppUseCase(timelineFragment)).confirmAppMute(source);
								break;
							default: {
								final int menuCount = 2;
								// The hashtag is read again from the status at click time and the
								// # prefix added back, matching the label shown.
								final String hashtag = "#"
										+ status.getHashtagEntities()[which - menuCount].getText();
								(new MuteHashtagUseCase(timelineFragment)).confirmHashtagMute(hashtag);
								break;
							}
						}
					}
				});

		dialogBuilder.create().show();
	}
}
