/*
 * Asks the user to confirm blocking or unblocking an account. On OK, it starts a
 * CommonUserActionTask with MenuAction.BlockUser or DestroyBlockUser and stores that task on the
 * fragment as its current task. If the fragment reports a job already running, a toast is shown
 * and no task starts. confirmDestroyBlock does nothing for a null user.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.DialogInterface;
import android.widget.Toast;

import com.fennoria.domain.MenuAction;
import com.fennoria.timeline_fragment.MyFragmentImpl;
import com.fennoria.timeline_fragment.R;

import jp.quasatro.ui.MyAlertDialog;

import twitter4j.User;

public final class BlockUserUseCase {
    public final MyFragmentImpl f;

    public BlockUserUseCase(MyFragmentImpl f) {
        this.f = f;
    }

    /**
     * The dialog title is the screen name prefixed with "@". Cancel just closes the dialog,
     * because its listener is null.
     */
    public final void confirmBlockUser(final User user) {
        new MyAlertDialog.Builder(f.getActivity())
                .setTitle("@" + user.getScreenName())
                .setMessage(R.string.block_user_confirm_message)
                .setPositiveButton(R.string.common_ok, (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The running-job check happens at click time, not when the dialog opens.
                        // A job started while the dialog was showing therefore still blocks this
                        // one.
                        if (f.isCurrentJobRunning()) {
                            Toast.makeText(f.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        CommonUserActionTask task = new CommonUserActionTask(f, user, MenuAction.BlockUser, f.getFirebaseAnalytics());
                        task.parallelExecute();

                        // The task is stored only after parallelExecute has been called on it.
                        f.setCurrentTask(task);
                    }
                })
                .setNegativeButton((int) R.string.common_cancel, (DialogInterface.OnClickListener) null)
                .show();
    }

    public final void confirmDestroyBlock(final User user) {
        if (user != null) {
            new MyAlertDialog.Builder(f.getActivity())
                    .setTitle("@" + user.getScreenName())
                    .setMessage(R.string.destroy_block_user_confirm_message)
                    .setPositiveButton(R.string.common_ok, (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Same click-time check as in confirmBlockUser.
                            if (f.isCurrentJobRunning()) {
                                Toast.makeText(f.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            CommonUserActionTask task = new CommonUserActionTask(f, user, MenuAction.DestroyBlockUser, f.getFirebaseAnalytics());
                            task.parallelExecute();
                            f.setCurrentTask(task);
                        }
                    })
                    .setNegativeButton((int) R.string.common_cancel, (DialogInterface.OnClickListener) null)
                    .show();
        }
    }
}
