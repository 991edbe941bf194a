/*
 * Asks the user to confirm deleting a direct message and, on yes, starts a delete task in parallel
 * and records it as the fragment's current task.
 */
package com.fennoria.timeline_fragment_impl.message.usecase;

import android.content.DialogInterface;
import android.widget.Toast;

import com.fennoria.timeline_fragment_impl.R;
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;

import jp.quasatro.ui.MyAlertDialog;

import twitter4j.DirectMessage;

public class DeleteMessageUseCase {
    public final TimelineFragment f;

    public DeleteMessageUseCase(TimelineFragment f) {
        this.f = f;
    }

    /**
     * Only one job runs per fragment: if one is already running, a toast is shown and nothing
     * starts; choosing no just closes the dialog.
     */
    public void deleteMessage(final DirectMessage dm) {
        new MyAlertDialog.Builder(f.getActivity())
                .setMessage(R.string.delete_dm_confirm_message)
                .setPositiveButton(R.string.common_yes, (DialogInterface dialog, int which) -> {
                    if (f.isCurrentJobRunning()) {
                        Toast.makeText(f.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    MessageDeleteTask task = new MessageDeleteTask(f, dm);
                    task.parallelExecute();
                    f.setCurrentTask(task);
                })
                .setNegativeButton(R.string.common_no)
                .show()
        ;
    }
}
