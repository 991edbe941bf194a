/*
 * Asks the user to confirm deleting one direct message and, on yes, starts a MessageDeleteTask and
 * stores it on the timeline fragment as its current task. If the fragment reports a running job at
 * the moment yes is pressed, a short toast is shown and nothing starts. Choosing no just closes
 * the dialog.
 */
package com.fennoria.timeline_fragment.message.usecase;

import android.content.DialogInterface;
import android.widget.Toast;

import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import jp.quasatro.ui.MyAlertDialog;

import twitter4j.DirectMessage;

public class DeleteMessageUseCase {
    public final TimelineFragment f;

    public DeleteMessageUseCase(TimelineFragment f) {
        this.f = f;
    }

    public void deleteMessage(final DirectMessage dm) {
        new MyAlertDialog.Builder(f.getActivity())
                .setMessage(R.string.delete_dm_confirm_message)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ダイアログでOK押下
                        if (f.isCurrentJobRunning()) {
                            Toast.makeText(f.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The task runs through parallelExecute for the message captured when the
                        // dialog was built.
                        MessageDeleteTask asyncTask = new MessageDeleteTask(f, dm);
                        asyncTask.parallelExecute();
                        f.setCurrentTask(asyncTask);
                    }
                })
                .setNegativeButton(R.string.common_no)
                .show();
    }
}
