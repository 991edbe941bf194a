/*
 * Starts retweet and unretweet actions for tweets in a timeline fragment, and opens the screen
 * listing a tweet's retweeters. retweet() resolves the status at the current list position, shows
 * a confirmation dialog if the setting asks for one, and then startRetweet launches a
 * CommonActionTask and records it as the fragment's current task. removeRetweet always asks for
 * confirmation first. Both paths show a toast and start nothing while the fragment reports a
 * running job. showRtUsers caches the status in DBCache before launching, because the intent
 * carries only its id as a string.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.fennoria.domain.MenuAction;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.bridge.CoreBridge;
import com.fennoria.db_api.DBCache;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.domain.TPAccount;
import com.fennoria.domain.FennoRiaType;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;
import com.fennoria.timeline_fragment.util.FragmentUtil;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyLog;

import kotlin.Unit;

import twitter4j.Status;

public final class RetweetUseCase {
    public final TimelineFragment f;

    public RetweetUseCase(TimelineFragment f) {
        this.f = f;
    }

    public final void retweet() {
        MyLog.dd("RT");
        // Resolves the item at the current position to its actual Status through FragmentUtil; if
        // no status comes back (null), the call does nothing and gives no feedback.
        ListData item = f.getCurrentPositionListItem();
        Status targetStatus = FragmentUtil.INSTANCE.getActualStatusFromListData(item);
        if (targetStatus != null) {
            retweet(targetStatus);
        }
    }

    public final void retweet(final Status targetStatus) {
        if (targetStatus != null) {
            // When the confirmation setting is off, the retweet starts at once and passes a null
            // account, so CommonActionTask decides which account is used.
            if (!TPConfig.showRtConfirmDialog) {
                startRetweet(targetStatus, null);
                return;
            }

            // RT確認ダイアログの表示
            MyAlertDialog.Builder builder = new MyAlertDialog.Builder(f.getActivity());
            builder.setMessage(com.fennoria.timeline_fragment.R.string.retweet_confirm_message)
                    .setPositiveButton(com.fennoria.timeline_fragment.R.string.common_yes, (DialogInterface d, Integer which) -> {
                        startRetweet(targetStatus, null);
                        return Unit.INSTANCE;
                    })
                    .setNegativeButton(com.fennoria.timeline_fragment.R.string.common_no, (DialogInterface.OnClickListener) null);
            // setAlertDialogAccountTitleIcon returns the builder with the fragment's account icon
            // in the title, and that returned builder is the one shown.
            f.setAlertDialogAccountTitleIcon(builder).show();
        }
    }

    /**
     * Null status returns silently. A running job shows the already-running toast and starts
     * nothing; otherwise the task starts in parallel and is handed to setCurrentTask.
     */
    public final void startRetweet(final Status targetStatus, final TPAccount specifyAccount) {
        if (targetStatus == null) {
            return;
        }
        if (f.isCurrentJobRunning()) {
            Toast.makeText(f.getActivity(), com.fennoria.timeline_fragment.R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }
        CommonActionTask task = new CommonActionTask(f, targetStatus, MenuAction.Retweet, specifyAccount, f.getFirebaseAnalytics());
        task.parallelExecute();
        f.setCurrentTask(task);
    }

    /**
     * Unlike retweet, this always confirms, whatever showRtConfirmDialog says. The running-job
     * check happens only when Yes is tapped, so it is the state at that moment that decides.
     */
    public final void removeRetweet(final Status targetStatus) {
        if (targetStatus != null) {
            // RT削除確認ダイアログの表示
            MyAlertDialog.Builder builder = new MyAlertDialog.Builder(f.getActivity());
            builder.setMessage(com.fennoria.timeline_fragment.R.string.remove_retweet_confirm_message)
                    .setPositiveButton(com.fennoria.timeline_fragment.R.string.common_yes, (dlg, which) -> {
                        // 重複防止
                        if (f.isCurrentJobRunning()) {
                            Toast.makeText(f.getActivity(), com.fennoria.timeline_fragment.R.string.already_task_running, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Removal always passes a null account override, so there is no
                        // per-account choice here.
                        CommonActionTask task = new CommonActionTask(f, targetStatus, MenuAction.RemoveRetweet, null, f.getFirebaseAnalytics());
                        task.parallelExecute();
                        f.setCurrentTask(task);
                    })
                    .setNegativeButton(com.fennoria.timeline_fragment.R.string.common_no, (DialogInterface.OnClickListener) null);
            f.setAlertDialogAccountTitleIcon(builder).show();
        }
    }

    public final void showRtUsers(Status status) {
        // RTユーザー一覧を表示
        long statusId = status.getId();

        // キャッシュに保持
        DBCache.sStatusCache.put(statusId, status);

        // The retweeters screen opens under the pane's account, with the status id as a decimal
        // string in TARGET_DATA; for example, id 123 is sent as "123". status must be non-null,
        // because getId() is called on it without a check.
        Intent intent = CoreBridge.createFennoRiaIntent(f.getActivity(), FennoRiaType.RT_USERS, f.getPaneInfo().getAccountId());
        intent.putExtra("TARGET_DATA", String.valueOf(statusId));
        f.startActivityForResult(intent, 105);
    }
}
