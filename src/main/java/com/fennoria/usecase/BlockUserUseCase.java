/*
 * Asks for confirmation before blocking or unblocking a user, then starts the matching background
 * task on the fragment. Both methods build the same dialog, titled "@" plus the screen name. They
 * differ only in the message and in the MenuAction passed to CommonUserActionTask.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.domain.MenuAction;
import com.fennoria.ui.fragments.MyFragmentImpl;
import com.fennoria.ui.fragments.task.CommonUserActionTask;

import jp.quasatro.ui.DialogHelper;

import twitter4a.User;

public class BlockUserUseCase {

    /**
     * Fragment that hosts the dialog, reports whether a job is running and receives the started
     * task.
     */
    private final MyFragmentImpl fragment;
    public BlockUserUseCase(MyFragmentImpl fragment) {
        this.fragment = fragment;
    }

    /**
     * The running-job check is made when OK is tapped, not when the dialog opens, so a job started
     * while the dialog is shown still prevents a second one. Otherwise the BlockUser task is
     * started with parallelExecute and registered through setCurrentTask. Cancel has no listener.
     */
    public void confirmBlockUser(final User user) {
        final DialogHelper.Builder builder = new DialogHelper.Builder(fragment.getActivity())
            .setTitle("@" + user.getScreenName())
            .setMessage(R.string.block_user_confirm_message)
            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (fragment.isCurrentJobRunning()) {
                        Toast.makeText(fragment.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                    } else {
                        // 実行
                        CommonUserActionTask task = new CommonUserActionTask(fragment, user, MenuAction.BlockUser);
                        task.parallelExecute();
                        fragment.setCurrentTask(task);
                    }
                }
            })
            .setNegativeButton(R.string.common_cancel, null);
        builder.show();
    }


    /**
     * Same flow as confirmBlockUser, with the unblock message and MenuAction.DestroyBlockUser.
     */
    public void confirmDestroyBlock(final User user) {
        final DialogHelper.Builder builder = new DialogHelper.Builder(fragment.getActivity())
            .setTitle("@" + user.getScreenName())
            .setMessage(R.string.destroy_block_user_confirm_message)
            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (fragment.isCurrentJobRunning()) {
                        Toast.makeText(fragment.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                    } else {
                        // 実行
                        CommonUserActionTask task = new CommonUserActionTask(fragment, user, MenuAction.DestroyBlockUser);
                        task.parallelExecute();
                        fragment.setCurrentTask(task);
                    }
                }
            })
            .setNegativeButton(R.string.common_cancel, null);
        builder.show();
    }
}
