/*
 * Deletes, after a 3-second delay, the records of one tab that are older than the last item shown
 * in the fragment's list. It aborts when the fragment no longer has an activity or the last shown
 * id is -1. It registers itself in the shared running-task set only after the abort check, and
 * onPostExecute removes it again.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase;

import android.os.SystemClock;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.db_api.DatabaseRepository;
import com.fennoria.domain.Stats;
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLogger;

import n.a0.d.Checks;

/**
 * 古いタブ情報を削除するタスク
 *
 */
public final class DeleteOldTabRecordsTask extends MyAsyncTask<Void, Void, Void> {

    /**
     * Unlike the checking task, this holds the fragment strongly, and getActivity() after the wait
     * is what detects that it has gone.
     */
    public final TimelineFragment mFragment;
    public final MyLogger logger;
    public final long mTabId;

    public DeleteOldTabRecordsTask(TimelineFragment mFragment, long tabId) {
        Checks.checkNotNullParameter(mFragment, "mFragment");
        this.mFragment = mFragment;
        mTabId = tabId;
        logger = this.mFragment.getLogger();
    }

    @Override
    public Void doInBackground(Void... params) {
        Checks.checkNotNullParameter(params, "params");

        // 3秒待機
        SystemClock.sleep(3000);

        // 途中でフラグメントが破棄されていたらここで処理を終了する
        if (mFragment.getActivity() == null) {
            logger.dd("abort");
            return null;
        }

        // This comes after the abort check, so an aborted run is not recorded while it ends.
        Stats.INSTANCE.getSRunningTaskSet().add("DeleteOldTabRecordsTask");

        // タブに紐づく古いレコードを削除する
        // -> 最後に表示されたデータ（ID）より過去のデータを削除する
        final long lastListViewItemDataId = mFragment.getLastListViewItemDataId();
        // -1 stands for no data or an unusable id, and nothing is deleted in that case.
        if (lastListViewItemDataId == -1L) {
            logger.ee("no data or invalid id");
            return null;
        }
        logger.dd("last data[" + lastListViewItemDataId + "]");

        logger.dd("start");

        FennoRiaInterface fennoRiaActivity = mFragment.getFennoRiaActivity();
        if (fennoRiaActivity != null) {
            DatabaseRepository databaseRepository = fennoRiaActivity.getDatabaseRepository();
            if (databaseRepository != null) {
                // The delete is skipped silently if either the activity or its repository is
                // missing.
                databaseRepository.deleteOldTabRecords(mTabId, lastListViewItemDataId);
            }
        }

        logger.dd("done");

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        Stats.INSTANCE.getSRunningTaskSet().remove("DeleteOldTabRecordsTask");
    }
}
