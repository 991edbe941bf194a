/*
 * Deletes a direct message after a yes/no confirmation by running MessageDeleteTask on the
 * timeline fragment.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.task.MessageDeleteTask;

import jp.quasatro.ui.DialogHelper;

import twitter4a.DirectMessage;

public class DeleteMessageUseCase {
    private final TimelineFragment timelineFragment;
    public DeleteMessageUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    /**
     * No running-job check is made before the dialog opens, only when Yes is tapped. The started
     * task is then registered with setCurrentTask. No has no listener.
     */
    public void deleteMessage(final DirectMessage dm) {
        new DialogHelper.Builder(timelineFragment.getActivity())
            .setMessage(R.string.delete_dm_confirm_message)
            .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // 確認後にもう一度チェックする
                    if (timelineFragment.isCurrentJobRunning()) {
                        Toast.makeText(timelineFragment.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                        return;
                    }


                    MessageDeleteTask task = new MessageDeleteTask(timelineFragment, dm);
                    task.parallelExecute();
                    timelineFragment.setCurrentTask(task);
                }
            })
            .setNegativeButton(R.string.common_no, null)
            .show();
    }
}
