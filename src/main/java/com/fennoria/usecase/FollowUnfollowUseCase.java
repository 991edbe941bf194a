/*
 * Confirms, then starts a follow or unfollow for a screen name from a timeline fragment.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.fennoria.R;
import com.fennoria.domain.MenuAction;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.task.FollowOrUnfollowTask;

import jp.quasatro.ui.DialogHelper;

public class FollowUnfollowUseCase {

    private final TimelineFragment timelineFragment;

    public FollowUnfollowUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    public void showFollowOrUnfollowConfirmDialog(final MenuAction action, final String screenName) {
        // フォロー／アンフォロー確認ダイアログを表示する
        final FragmentActivity activity = timelineFragment.getActivity();

        DialogHelper.Builder dialogHelper = new DialogHelper.Builder(activity);
        if (action == MenuAction.UNFOLLOW) {
            dialogHelper.setTitle(R.string.unfollow_confirm_title);
            dialogHelper.setMessage(timelineFragment.getString(R.string.unfollow_confirm_message, "@" + screenName));
        } else {
            dialogHelper.setTitle(R.string.follow_confirm_title)
                    .setMessage(timelineFragment.getString(R.string.follow_confirm_message, "@" + screenName));
        }
        dialogHelper.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 実行
                        FollowOrUnfollowTask task = new FollowOrUnfollowTask(timelineFragment, screenName, action);
                        task.parallelExecute();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null);

        dialogHelper.create().show();
    }
}
