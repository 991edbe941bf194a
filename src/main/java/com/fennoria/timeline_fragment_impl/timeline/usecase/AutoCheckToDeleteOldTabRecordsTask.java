/*
 * A background task that checks, after a short delay, whether the tab and UserInfo tables hold old
 * records, and starts a separate deletion task for each case that needs one. It holds the fragment
 * and the main interface only weakly and quits early if either has been collected. While it runs
 * past those checks, its name sits in the shared running-task set until onPostExecute removes it.
 * Each check logs its count together with the time elapsed since the checks began.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase;

import android.os.SystemClock;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.domain.Stats;
import com.fennoria.domain.TabKey;
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLogger;

import n.a0.d.Checks;

/**
 * 古いデータの削除チェックをするタスク
 *
 */
public final class AutoCheckToDeleteOldTabRecordsTask
        extends MyAsyncTask<Void, Void, Void> {

    /**
     * Held as weak references so that a pending task does not keep the fragment or activity alive.
     */
    public final WeakReference<FennoRiaInterface> mFennoRiaRef;
    public final WeakReference<TimelineFragment> mFragmentRef;
    public final MyLogger logger;
    public final TabKey mTabKey;

    public AutoCheckToDeleteOldTabRecordsTask(TimelineFragment f, FennoRiaInterface tp, TabKey tabKey) {
        Checks.checkNotNullParameter(f, "f");
        Checks.checkNotNullParameter(tp, "tp");
        mTabKey = tabKey;
        mFennoRiaRef = new WeakReference<>(tp);
        mFragmentRef = new WeakReference<>(f);
        logger = f.getLogger();
    }

    @Override
    public Void doInBackground(Void... params) {
        Checks.checkNotNullParameter(params, "params");
        // Waits half a second before doing any database work.
        SystemClock.sleep(500);

        logger.dd("start");

        FennoRiaInterface fennoRia = mFennoRiaRef.get();
        // These early returns come before the running-task set is updated, so onPostExecute then
        // removes a name that was never added.
        if (fennoRia == null) return null;
        TimelineFragment fragment = mFragmentRef.get();
        if (fragment == null) return null;
        Checks.checkNotNullExpressionValue(fragment, "mFragmentRef.get() ?: return null");

        Stats.INSTANCE.getSRunningTaskSet().add("AutoCheckToDeleteOldTabRecordsTask");

        long start = System.currentTimeMillis();


        // タブに紐づく古いレコードの削除チェック
        {
            long tabId = fragment.getTabIdOrCreate();
            long lastId = fragment.getLastListViewItemDataId();

            // 未ロードのデータ数を取得する
            int count = fragment.getTabRepository().getNotLoadedRecordCount(tabId,lastId);

            // 古いデータが残っていたら削除させる
            if (count > 0) {
                DeleteOldTabRecordsTask deleteOldTabRecordsTask = new DeleteOldTabRecordsTask(fragment, tabId);
                // Runs in parallel with this task; the deletion task waits another 3 seconds on
                // its own before deleting.
                deleteOldTabRecordsTask.parallelExecute();
            }

            // The elapsed time is measured from start, so the UserInfo log below reports the total
            // time for both checks.
            logger.ddWithElapsedTime("未ロードデータ件数: " + count + " (last id=" + lastId + ") [" + mTabKey + "] elapsed[{elapsed}ms]", start);
        }

        // 古いUserInfoテーブルレコードの削除チェック
        {
            // The day threshold is passed to both the count query and the deletion task so that
            // they select the same rows.
            long days = 1000;

            // 削除対象のUserInfoの数を取得する
            int count = fragment.getUserInfoRepository().getNotDeletedUserInfoCount(days);
            // Deletion starts only when more than 10 rows qualify: 11 triggers it, while 10 or
            // fewer are left alone.
            if (count > 10) {
                new DeleteOldUserInfoTask(fragment, days, fragment.getUserInfoRepository()).parallelExecute();
            }

            logger.ddWithElapsedTime("UserInfo削除対象: " + count + " [" + mTabKey + "] elapsed[{elapsed}ms]", start);
        }

        logger.dd("done");

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        Stats.INSTANCE.getSRunningTaskSet().remove("AutoCheckToDeleteOldTabRecordsTask");
    }
}
