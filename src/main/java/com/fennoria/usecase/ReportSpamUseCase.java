/*
 * Asks for confirmation before reporting a user as spam, titling the dialog with the user's
 * @screen name. On OK it shows a toast and stops when the fragment already has a job running.
 * Otherwise it starts a CommonUserActionTask for MenuAction.ReportSpam and registers it as the
 * fragment's current task. Cancel only closes the dialog.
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

public class ReportSpamUseCase {
    private final MyFragmentImpl timelineFragment;

    public ReportSpamUseCase(MyFragmentImpl timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    public void confirmReportSpam(final User finalUser) {

        final DialogHelper.Builder builder
                = new DialogHelper.Builder(this.timelineFragment.getActivity());
        builder
                .setTitle("@" + finalUser.getScreenName())
                .setMessage(R.string.report_spam_confirm_message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The running-job check is made when OK is tapped, not when the dialog
                        // opens, so a task started in between still blocks the report.
                        if (timelineFragment.isCurrentJobRunning()) {
                            Toast.makeText(timelineFragment.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                        } else {
                            CommonUserActionTask task
                                    = new CommonUserActionTask(
                                    timelineFragment, finalUser, MenuAction.ReportSpam);
                            task.parallelExecute();
                            timelineFragment.setCurrentTask(task);
                        }
                    }
                }).setNegativeButton(R.string.common_cancel, null).show();
    }
}
