/*
 * Deletes a tab's stored records in the background, using the id of the last item in the
 * fragment's list as the cut-off passed to the database repository. After a three-second pause it
 * stops if the fragment has no activity or the list gives no valid last id. While it works, its
 * name sits in the shared running-task set, and onPostExecute removes it.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.app.Activity;
import android.os.SystemClock;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.db_api.DatabaseRepository;
import com.fennoria.domain.Stats;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import org.jetbrains.annotations.NotNull;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

public final class DeleteOldTabRecordsTask extends MyAsyncTask<Void, Void, Void> {

    /**
     * Held strongly, so the fragment stays reachable until the task finishes.
     */
    public final TimelineFragment mFragment;
    public final long mTabId;

    public DeleteOldTabRecordsTask(@NotNull TimelineFragment fragment, long tabId) {
        this.mFragment = fragment;
        mTabId = tabId;
    }

    @Override
    public Void doInBackground(@NotNull Void... params) {
        // The pause runs before any check, so the activity and list checks below see the
        // fragment's state as it is three seconds after start.
        SystemClock.sleep(3000L);
        Activity activity = mFragment.getActivity();
        if (activity == null) {
            MyLog.dd("abort");
            return null;
        }

        Stats.INSTANCE.getSRunningTaskSet().add("DeleteOldTabRecordsTask");

        long lastId = mFragment.getLastListViewItemDataId();
        // -1 means the list had no item or no usable id, and nothing is deleted in that case.
        if (lastId == -1L) {
            MyLog.ee("no data or invalid id");
            return null;
        } else {
            MyLog.dd("last data["+ lastId +"]");
        }

        MyLog.dd("start");
        FennoRiaInterface fennoRiaActivity = mFragment.getFennoRiaActivity();
        if (fennoRiaActivity != null) {
            DatabaseRepository databaseRepository = fennoRiaActivity.getDatabaseRepository();
            // If either the activity or its repository is null, the deletion is silently skipped
            // and the task still logs "done".
            if (databaseRepository != null) {
                databaseRepository.deleteOldTabRecords(mTabId, lastId);
            }
        }
        MyLog.dd("done");
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs after every return path of doInBackground, so the name is cleared even when the
        // deletion was skipped.
        Stats.INSTANCE.getSRunningTaskSet().remove("DeleteOldTabRecordsTask");
    }
}
