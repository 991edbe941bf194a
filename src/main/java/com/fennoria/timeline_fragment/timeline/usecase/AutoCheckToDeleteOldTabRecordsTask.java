/*
 * Background check that waits half a second, then decides whether a timeline tab and the user info
 * store need pruning, and starts DeleteOldTabRecordsTask or DeleteOldUserInfoTask when they do.
 * The fragment and the FennoRia interface are held through weak references, and the work stops
 * silently if either has been collected. While it works, the task's name sits in Stats'
 * running-task set, and onPostExecute removes it.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.os.SystemClock;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.domain.Stats;
import com.fennoria.domain.TabKey;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

public final class AutoCheckToDeleteOldTabRecordsTask extends MyAsyncTask<Void, Void, Void> {
    public final TabKey mTabKey;
    public final WeakReference<FennoRiaInterface> mFennoRiaRef;
    public final WeakReference<TimelineFragment> mFragmentRef;

    public AutoCheckToDeleteOldTabRecordsTask(TimelineFragment f, FennoRiaInterface tp, TabKey tabKey) {
        mTabKey = tabKey;
        mFennoRiaRef = new WeakReference<FennoRiaInterface>(tp);
        mFragmentRef = new WeakReference<TimelineFragment>(f);
    }

    @Override
    public Void doInBackground(Void... params) {
        SystemClock.sleep(500); // .5sec

        MyLog.dd("start");

        // 必要な参照を取り出して、破棄されていないかをチェック
        FennoRiaInterface tp = mFennoRiaRef.get();
        // This returns before the name is added to the running-task set. The remove in
        // onPostExecute still runs, with nothing of this task's to remove.
        if (tp == null) return null;

        TimelineFragment fragment = mFragmentRef.get();
        if (fragment == null) return null;

        Stats.INSTANCE.getSRunningTaskSet().add("AutoCheckToDeleteOldTabRecordsTask");

        // One start time serves both log lines, so the second elapsed figure includes the time of
        // the first check.
        long start = System.currentTimeMillis();

        // 未ロードのデータ件数を取得
        long tabId = fragment.getTabIdOrCreate();
        long lastId = fragment.getLastListViewItemDataId();

        // Counts the tab's records using the id of the last list item. Any positive count, even 1,
        // starts the tab-record delete task.
        int tabRecordListSize = fragment.getTabRepository().getNotLoadedRecordCount(tabId, lastId);

        if (tabRecordListSize > 0) {
            new DeleteOldTabRecordsTask(fragment, tabId).parallelExecute();
        }

        MyLog.ddWithElapsedTime(
                "未ロードデータ件数: " + tabRecordListSize + " (last id=" + lastId + ") [" + mTabKey
                        + "] elapsed[{elapsed}ms]",
                start);

        // UserInfo の件数を取得
        int userInfoCount = fragment.getUserInfoRepository().getNotDeletedUserInfoCount(1000L);
        // Strictly more than 10 is needed. A count of 11 starts DeleteOldUserInfoTask, and 10 does
        // not. The same 1000L is passed both to the count and to the delete task.
        if (userInfoCount > 10) {
            new DeleteOldUserInfoTask(fragment, 1000L, fragment.getUserInfoRepository()).parallelExecute();
        }

        MyLog.ddWithElapsedTime("UserInfo削除対象: " + userInfoCount + " [" + mTabKey + "] elapsed[{elapsed}ms]", start);

        MyLog.dd("done");
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Undoes the add made in doInBackground.
        Stats.INSTANCE.getSRunningTaskSet().remove("AutoCheckToDeleteOldTabRecordsTask");
    }

}
