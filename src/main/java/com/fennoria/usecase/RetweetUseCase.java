/*
 * Handles retweeting, undoing a retweet and listing who retweeted, for a timeline fragment.
 * Retweet and removal both end in a CommonActionTask, which starts only when the fragment has no
 * running job and is then stored as its current task. The fragment adds its account title icon to
 * both confirmation dialogs. showRtUsers instead opens another screen of the app for the status
 * ID.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.TPAccount;
import com.fennoria.FennoRia;
import com.fennoria.core.AppCache;
import com.fennoria.domain.MenuAction;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.ui.fragments.FragmentUtil;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.task.CommonActionTask;

import jp.quasatro.util.Logger;
import jp.quasatro.ui.DialogHelper;

import twitter4a.Status;

public class RetweetUseCase {
    private final TimelineFragment timelineFragment;

    public RetweetUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    public void removeRetweet(final Status status) {
        final DialogHelper.Builder builder
                = new DialogHelper.Builder(this.timelineFragment.getActivity());
        builder
                .setMessage(R.string.remove_retweet_confirm_message)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal always asks first, and the running-job check is made only when
                        // Yes is tapped.
                        if (timelineFragment.isCurrentJobRunning()) {
                            Toast.makeText(timelineFragment.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                        } else {
                            CommonActionTask task
                                    = new CommonActionTask(timelineFragment, status, MenuAction.RemoveRetweet, null);
                            task.parallelExecute();
                            timelineFragment.setCurrentTask(task);
                        }
                    }
                }).setNegativeButton(R.string.common_no, null);
        timelineFragment.setAlertDialogAccountTitleIcon(builder).showDialog();
    }

    public void retweet() {
        Logger.debug("RT");
        Status status = FragmentUtil.getActualStatusFromListData(timelineFragment.getCurrentPositionListItem(), timelineFragment.getActivity());
        if (status != null) {
            retweet(status);
        }
    }

    public void retweet(final Status finalStatus) {
        // The confirmation setting is read on each call, and both branches pass a null account.
        if (! TPConfig.showRtConfirmDialog) {
            // 確認しない
            startRetweet(finalStatus, null);
        } else {
            // 確認する
            final DialogHelper.Builder builder
                    = new DialogHelper.Builder(this.timelineFragment.getActivity());
            builder
                    .setMessage(R.string.retweet_confirm_message)
                    .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startRetweet(finalStatus, null);
                        }
                    }).setNegativeButton(R.string.common_no, null);
            timelineFragment.setAlertDialogAccountTitleIcon(builder).showDialog();
        }
    }

    public void showRtUsers(Status status) {
        AppCache.sStatusCache.put(status.getId(), status);
        // The status is cached, and the intent carries only its ID, as a decimal string in
        // TARGET_DATA. The result comes back with request code 105.
        Intent intent = FennoRia.createIntent(this.timelineFragment.getActivity(), 7, timelineFragment.mPaneInfo.getAccountId());
        intent.putExtra("TARGET_DATA", String.valueOf(status.getId()));
        this.timelineFragment.startActivityForResult(intent, 105);
    }

    /**
     * Shared by both retweet branches; the account argument goes straight into the task and is
     * null from both calls in retweet.
     */
    public void startRetweet(Status finalStatus, TPAccount account) {
        // A busy fragment gets a short toast, and the retweet is dropped rather than queued.
        if (timelineFragment.isCurrentJobRunning()) {
            Toast.makeText(timelineFragment.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            CommonActionTask task
                    = new CommonActionTask(timelineFragment, finalStatus, MenuAction.Retweet, account);
            task.parallelExecute();
            timelineFragment.setCurrentTask(task);
        }
    }

}
