/*
 * Asks for confirmation before reporting a user as spam. On OK it runs a CommonUserActionTask with
 * MenuAction.ReportSpam in parallel and stores it as the fragment's current task.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.DialogInterface;
import android.widget.Toast;

import com.fennoria.domain.MenuAction;
import com.fennoria.timeline_fragment.MyFragmentImpl;
import com.fennoria.timeline_fragment.R;

import jp.quasatro.ui.MyAlertDialog;

import twitter4j.User;

public final class ReportSpamUseCase {
    public final MyFragmentImpl f;

    public ReportSpamUseCase(MyFragmentImpl f) {
        this.f = f;
    }

    public final void confirmReportSpam(final User user) {
        MyAlertDialog.Builder dialog_builder = new MyAlertDialog.Builder(f.getActivity());
        dialog_builder.setTitle("@" + user.getScreenName())
                .setMessage(R.string.report_spam_confirm_message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only one job runs at a time: when the fragment already has one, a toast
                        // is shown, nothing is reported, and the user must start again.
                        if (f.isCurrentJobRunning()) {
                            Toast.makeText(f.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                        } else {
                            CommonUserActionTask task = new CommonUserActionTask(f, user, MenuAction.ReportSpam, f.getFirebaseAnalytics());
                            task.parallelExecute();
                            // The task is stored after it starts, so a later tap sees it through
                            // isCurrentJobRunning.
                            f.setCurrentTask(task);
                        }
                    }
                })
                .setNegativeButton(R.string.common_cancel, (DialogInterface.OnClickListener) null)
                .show();
    }
}
