/*
 * Asks the user to confirm a follow or unfollow of a screen name and starts a FollowOrUnfollowTask
 * only when OK is pressed. UNFOLLOW picks the unfollow title and message, and any other action
 * picks the follow ones.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.fennoria.domain.MenuAction;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import jp.quasatro.ui.MyAlertDialog;

public class FollowUnfollowUseCase {

    public final TimelineFragment f;

    public FollowUnfollowUseCase(TimelineFragment f) {
        this.f = f;
    }

    public void showFollowOrUnfollowConfirmDialog(MenuAction action, String screenName) {

        // 確認ダイアログ表示
        final FragmentActivity activity = this.f.getActivity();
        MyAlertDialog.Builder dlg = new MyAlertDialog.Builder(activity);
        if (action == MenuAction.UNFOLLOW) {
            dlg.setTitle(R.string.unfollow_confirm_title);
            // The screen name fills the message placeholder with an added "@", so "alice" is shown
            // as "@alice".
            dlg.setMessage(this.f.getString(R.string.unfollow_confirm_message, "@" + screenName));
        } else {
            dlg.setTitle(R.string.follow_confirm_title);
            dlg.setMessage(this.f.getString(R.string.follow_confirm_message, "@" + screenName));
        }
        // The task is neither checked against nor registered as the fragment's current task, so it
        // starts even while another task is running.
        dlg.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // start FollowUnfollow Task
                FollowOrUnfollowTask task = new FollowOrUnfollowTask(f, screenName, action);
                task.parallelExecute();
            }
        });
        // No listener is attached to the cancel button, so it starts nothing.
        dlg.setNegativeButton(R.string.common_cancel);
        dlg.create().show();
    }
}
